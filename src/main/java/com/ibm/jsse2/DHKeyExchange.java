/*
 * Performs one side of a Diffie-Hellman exchange through the JCA KeyPairGenerator, KeyFactory and
 * KeyAgreement APIs, over either a caller-supplied prime and base or one of two built-in pairs
 * parsed from hex constants. generateKeyPair must run first, since it stores the private key that
 * computeSecret uses and the public value sent to the peer. computeSecret then rebuilds the peer's
 * public key over this instance's prime and base and returns the raw agreed secret. When
 * DebugFlags.useNamedProvider() is true, lookups use the provider named in strings[3], and checked
 * security failures surface as RuntimeException.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DHKeyExchange
{
  private BigInteger prime;
  private BigInteger base;
  private PrivateKey privateKey;
  private BigInteger publicValue;
  private DHParameterSpec paramSpec;
  private SecureRandom random;
  private static final Debug debug;
  static final BigInteger PRIME_DEFAULT;
  static final BigInteger BASE_DEFAULT;
  static final BigInteger PRIME_3;
  static final BigInteger PRIME_4;
  static final BigInteger PRIME_5;
  static final BigInteger PRIME_6;
  static final BigInteger PRIME_ALT;
  static final BigInteger BASE_ALT;
  static final BigInteger PRIME_7;
  /**
   * Index 0 is the algorithm name and index 3 the provider name passed to getInstance, index 1 is
   * the debug option, indices 10 to 18 hold the hex digits of the group constants, and the rest
   * are printed or error messages.
   */
  private static String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
  
  static {
    debug = Debug.getInstance(decodeString(decodeChars("")));
    
    // These parses rely on strings already being filled; its field initializer appears earlier in
    // the source, so it runs before this static block.
    PRIME_DEFAULT = new BigInteger(strings[18], 16);
    BASE_DEFAULT = new BigInteger(strings[17], 16);
    
    PRIME_3 = new BigInteger(strings[16], 16);
    PRIME_4 = new BigInteger(strings[15], 16);
    PRIME_5 = new BigInteger(strings[14], 16);
    PRIME_6 = new BigInteger(strings[13], 16);
    PRIME_ALT = new BigInteger(strings[12], 16);
    BASE_ALT = new BigInteger(strings[11], 16);
    
    PRIME_7 = new BigInteger(strings[10], 16);
  }
  
  /**
   * Picks one of the two built-in prime and base pairs.
   */
  DHKeyExchange(boolean useAlternatePrime) {
    if (useAlternatePrime) {
      prime = PRIME_ALT;
      base = BASE_ALT;
    } else {
      prime = PRIME_DEFAULT;
      base = BASE_DEFAULT;
    }
  }
  
  /**
   * Stores p and g exactly as given, with no checks.
   */
  DHKeyExchange(BigInteger p, BigInteger g) {
    prime = p;
    base = g;
  }
  
  BigInteger getPrime() {
    return prime;
  }
  
  BigInteger getBase() {
    return base;
  }
  
  void generateKeyPair(SecureRandom private_random, int privateValueLength) {
    try {
      // Only a requested length of exactly 512 is kept; any other value becomes the prime's full
      // bit length, so a 2048-bit prime with a request of 256 yields 2048.
      if (privateValueLength != 512)
      {
        privateValueLength = prime.bitLength();
      }
      DHParameterSpec dhSpec = new DHParameterSpec(prime, base, privateValueLength);
      
      KeyPairGenerator kpg;
      if (DebugFlags.useNamedProvider()) {
        kpg = KeyPairGenerator.getInstance(strings[0], strings[3]);
      } else {
        kpg = KeyPairGenerator.getInstance(strings[0]);
      }
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[9] + kpg.getProvider());
      }
      kpg.initialize(dhSpec);
      
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[7] + kpg.getProvider());
      }
      KeyPair kp = kpg.generateKeyPair();
      privateKey = kp.getPrivate();
      PublicKey pubKey = kp.getPublic();
      // If the provider returns a key that is not a DHPublicKey, a KeyFactory from the same
      // provider, or from the named one, converts it to a DHPublicKeySpec so Y can be read.
      if ((pubKey instanceof DHPublicKey)) {
        publicValue = ((DHPublicKey)pubKey).getY();
      } else
      {
        KeyFactory kpf;
        
        if (DebugFlags.useNamedProvider()) {
          kpf = KeyFactory.getInstance(strings[0], strings[3]);
        } else {
          kpf = KeyFactory.getInstance(strings[0], kpg.getProvider());
        }
        if ((debug != null) && (Debug.isOn(strings[1]))) {
          System.out.println(strings[4] + kpf.getProvider());
        }
        DHPublicKeySpec dhPubKeySpec = kpf.getKeySpec(pubKey, DHPublicKeySpec.class);
        
        publicValue = dhPubKeySpec.getY();
      }
    } catch (GeneralSecurityException gse) {
      // Any GeneralSecurityException is wrapped unchecked, so callers see no declared exception.
      throw new RuntimeException(strings[8], gse);
    }
  }
  
  BigInteger getPublicValue()
  {
    return publicValue;
  }
  
  /**
   * Needs generateKeyPair to have run, because ka.init uses the stored private key. The peer's
   * value is paired with this instance's prime and base rather than the peer's, so both sides must
   * already share the group.
   */
  byte[] computeSecret(BigInteger peerPublicValue)
  {
    try {
      KeyFactory kf;
      if (DebugFlags.useNamedProvider()) {
        kf = KeyFactory.getInstance(strings[0], strings[3]);
      } else {
        kf = KeyFactory.getInstance(strings[0]);
      }
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[4] + kf.getProvider());
      }
      PublicKey peerPublicKey = kf.generatePublic(new DHPublicKeySpec(peerPublicValue, prime, base));
      
      KeyAgreement ka;
      
      if (DebugFlags.useNamedProvider()) {
        ka = KeyAgreement.getInstance(strings[0], strings[3]);
      } else {
        ka = KeyAgreement.getInstance(strings[0]);
      }
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[5] + ka.getProvider());
      }
      ka.init(privateKey);
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[2] + ka.getProvider());
      }
      // Runs a single phase with lastPhase true, which is enough for a two-party exchange;
      // generateSecret then returns the shared secret bytes.
      ka.doPhase(peerPublicKey, true);
      return ka.generateSecret();
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(strings[6], e);
    }
  }
  
  // Strings of two or more chars pass unchanged; a single char gets an extra XOR
  private static char[] decodeChars(String input) {
    char[] data = input.toCharArray();
    int length;
    do {
      length = data.length;
      if (length != 1) {
        return data;
      }
    } while (length == 0);
    data[0] ^= 0x55;
    return data;
  }
  
  // XOR-decodes an encoded string constant with a five-value key cycle
  private static String decodeString(char[] data)
  {
    int length = data.length;
    int i = 0;
    while (i < length) {
      int magic;
      switch (i % 5)
      {
      case 0: 
        magic = 10; break; case 1: 
        magic = 21; break; case 2: 
        magic = 29; break; case 3: 
        magic = 124; break; default: 
        magic = 85;
      }
      data[i] = ((char)(data[i] ^ magic));
      i++;
    }
    return new String(data).intern();
  }
}
