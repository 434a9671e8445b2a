package com.telrilor.util.juice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**********************************************************************************************************
* Description   :  The Java interface to the Juice component - a cryptographic utility package.
**********************************************************************************************************/
public class Juice
{
   //sets the provider for the crypto algorithms to be used
   //if this is not set, the default will be used
   private static Provider provider;
   // initialize Logger - log4j logger
   private static Logger logger = Logger.getLogger( Juice.class );
   /**
    * With NoPadding the JCE cipher adds no padding of its own, so every input must already be a
    * whole number of blocks; addPadding makes it so unless setNoPadding(true) is in force.
    */
   public static final String DEFAULT_ALGORITHM_NAME = "DESede/ECB/NoPadding";
   private Cipher alg;
   private String algName;
   private String algorithm;
   private String algKey;
   /**
    * When secretGenKey is non-null it takes precedence over secretKey for both encryption and
    * decryption. Every method that sets a key clears it back to null.
    */
   private SecretKey secretKey;
   private SecretKey secretGenKey;
   private boolean debugMode = true;
   /**
    * The block multiple that addPadding rounds up to, taken from the algorithm table; 1 means only
    * the leading count byte is added.
    */
   private int padTo = 1;
   private JuiceP algP = null;
   private JuicePT aParams = null;
   private MessageDigest algMD;
   /**
    * A scratch buffer that getNextIV overwrites in place; the returned array is shared, so it must
    * be copied before the next call.
    */
   private byte[] iv = new byte[8];
   private boolean noPadding = false;
   private String pkClassName = null;
   private String pkClassPath = null;
   private java.util.Random random;
   /**
    * Juice is a crypto engine implementing various well known
    * block cipher algorithms. Juice can perform encryption and
    * decryption on data of any length.  It can also merge keys.
    */

   /**
    * Initializes with Triple DESede algorithm with no padding, ECB mode, and with
    * default key that is shipped with Juice. DESede is the same as Triple DES.
    * @see #DEFAULT_ALGORITHM_NAME
    * @throws NoSuchAlgorithmException - indicating that the requested algorithm is
    * not supported with this version of Juice.
    * @throws NoSuchPaddingException - indicating that the padding mechanism requested
    * does not exist.
    */
   public Juice() throws GeneralSecurityException
   {
      init(DEFAULT_ALGORITHM_NAME, null);
   }

   /**
    * This constructor initializes Juice with the default algorithm and the given parameter table.
    * @param jpt the algorithm parameter table to use
    * @throws NoSuchAlgorithmException - indicating that the requested algorithm is
    * not supported with this version of Juice.
    * @throws NoSuchPaddingException - indicating that the padding mechanism requested
    * doesn't exist.
    */
   private Juice( JuicePT jpt ) throws GeneralSecurityException
   {
      // aParams is set before init so that init reuses this table instead of building a new one.
      aParams = jpt;
      init(DEFAULT_ALGORITHM_NAME, null);
   }


   /**
    * This constructor initializes Juice with the specified algorithm.
    * @param name the requested algorithm for initialization
    * @throws NoSuchAlgorithmException - indicating that the requested algorithm is
    * not supported with this version of Juice.
    * @throws NoSuchPaddingException - indicating that the padding mechanism requested
    * doesn't exist.
    */
   public Juice( String name ) throws GeneralSecurityException
   {
      init(name, null);
   }

   /**
    * This constructor initializes Juice with the specified algorithm name and encryption key
    *
    * @param name the requested algorithm for initialization
    * @param key the encryption key
    *
    * @throws NoSuchAlgorithmException - indicating that the requested algorithm is
    * not supported with this version of Juice.
    * @throws NoSuchPaddingException - indicating that the padding mechanism requested
    * doesn't exist.
    */
   public Juice( String name, String key ) throws GeneralSecurityException
   {
      init(name, key);
   }

   /**
    * This constructor initializes Juice with the specified algorithm name and encryption key propertyName and fileNameWithPath
    *
    * @param name the requested algorithm for initialization
    * @param keyPropName the encryption key propertyName
    * @param fileNameWithPath the file with encryption key
    *
    * @throws GeneralSecurityException - indicating that the requested algorithm is not supported with this version of Juice.
    * @throws IOException - indicating that the reading  properties file.
    */
   public Juice( String name, String keyPropName, String fileNameWithPath ) throws GeneralSecurityException, IOException
   {
      // The key is read and decrypted before this instance's init runs, so getEncryptedKey may
      // rely only on field initializers such as debugMode and logger.
      init(name, getEncryptedKey(keyPropName, fileNameWithPath) );
   }

   // method to pad data up to the block size of the encryption algorithm
   private byte[] addPadding( byte[] inData, int offset, int len )
   {

      // With padding off, the range is copied as it is; its length must then already suit the
      // cipher, a block multiple for the NoPadding default.
      if( isNoPadding() ) return( java.util.Arrays.copyOfRange(inData, offset, offset + len) );
      byte[] bp = null;
      int padChars = padTo;
      // The +1 reserves room for the leading count byte. With padTo 8 and len 10, partial is 3, so
      // 6 pad bytes are added and the block is 16 bytes; with len 7, partial is 0 and the count
      // byte alone fills the block to 8.
      int partial = (len + 1) % padChars;
      if( partial == 0 )
         padChars = 1;
      else
         padChars = padChars - partial + 1;
      if( isDebugMode() )
         log("addPadding(): Adding " + padChars + " padding characters.");
      // In CBC mode, 8 random bytes go first and the count byte sits at index 8. The payload still
      // ends on a block multiple because the prefix is exactly 8 bytes.
      if( algP.isModeCBC() )
      {
         bp = new byte[len + padChars + 8];
         System.arraycopy(getNextIV(), 0, bp, 0, 8);
         bp[8] = (byte) padChars;
         System.arraycopy(inData, offset, bp, 9, len);
      }
      else
      {
         // The count byte includes itself, and the trailing pad bytes stay zero. removePadding
         // depends on this layout.
         bp = new byte[len + padChars];
         bp[0] = (byte) padChars;
         System.arraycopy(inData, offset, bp, 1, len);
      }
      return( bp );
   }

   /**
    * Decrypts encrypted or "cipher" text into a string.
    *
    * @param ect The byte[] "cipher text" to decrypt.
    * @return String The decrypted "clear text" returned as a String.
    * @exception GeneralSecurityException Checked exception thrown when given invalid data to decrypt.
    */
   public String decrypt( byte[] ect ) throws GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a Message Digest algorithm") );

      byte[] dct = decryptIntoBytes(ect);
      // Uses the platform default charset, the same one the String-based encrypt methods use
      // through getBytes().
      String b = new String(dct);
      if( isDebugMode() ) log("decrypt(): Decrypted " + b.length() + " characters");
      return( b );
   }

   /**
    * Decrypts an encrypted or "cipher" text string into a string. The "cipher text" is
    * is encoded as a hexadecimal string.
    *
    * @param inData The "cipher text" as a hexadecimal string
    * @return The "cipher text" string is returned as a String.
    * @exception GeneralSecurityException Checked exception thrown when given invalid data to decrypt.
    */
   public String decrypt( String inData ) throws GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a Message Digest algorithm") );

      return( decrypt(Hex.fromString(inData)) );
   }

   /**
    * Decrypts "cipher text" into a byte array.
    *
    * @param ect The "cipher text" as a byte array.
    * @return byte[] The "clear text" is returned as a byte array.
    * @exception GeneralSecurityException Checked exception thrown when given invalid data to decrypt.
    */
   public byte[] decryptIntoBytes( byte[] ect ) throws GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a Message Digest algorithm") );

      if( isDebugMode() ) log("decryptIntoBytes(): Raw Input: " + Hex.toString(ect));
      // A fresh cipher is created on each call and stored in alg, which encryptIntoBytes then
      // reuses.
      alg = Cipher.getInstance(algName);
      AlgorithmParameters param = null;
      // For CBC, the cipher is first initialised for encryption only to obtain parameters, such as
      // an IV, to decrypt with. That IV is not the one used to encrypt. In CBC a wrong IV garbles
      // only the first block, and with 8-byte blocks that is the random prefix that removePadding
      // discards.
      if( algP.getAlgType() == JuiceP.ALGTYPE_CIPHER_CBC )
      {

         if( secretGenKey != null )
            alg.init(Cipher.ENCRYPT_MODE, secretGenKey);
         else
            alg.init(Cipher.ENCRYPT_MODE, secretKey);
         param = alg.getParameters();
      }
      if( secretGenKey != null )
      {
         if( param != null )
            alg.init(Cipher.DECRYPT_MODE, secretGenKey, param);
         else
            alg.init(Cipher.DECRYPT_MODE, secretGenKey);
      }
      else
      {
         if( param != null )
            alg.init(Cipher.DECRYPT_MODE, secretKey, param);
         else
            alg.init(Cipher.DECRYPT_MODE, secretKey);
      }
      // removePadding strips the count byte, the pad bytes and, in CBC mode, the 8-byte prefix.
      byte[] dct = removePadding(alg.doFinal(ect));
      if( isDebugMode() ) log("decryptIntoBytes(): Decrypted " + dct.length + " bytes");
      return( dct );
   }

   /**
    * Decrypts "cipher text" into a byte array.
    *
    * @param  inData The "cipher text" as a hexadecimal string.
    * @return byte[] The "clear text" returned as a byte array.
    * @exception GeneralSecurityException Checked exception thrown when given invalid data to decrypt.
    */
   public byte[] decryptIntoBytes( String inData ) throws GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a message digest algorithm") );

      return( decryptIntoBytes(Hex.fromString(inData)) );
   }

   /**
    * Decrypts from the given input stream while writing the resultant data to output stream.
    *
    * @param in The encrypted data to stream in.
    * @param out The decrypted clear text to write to.
    * @exception IOException Standard Java input/output exception.
    * @exception GeneralSecurityException Checked exception thrown when given invalid data to decrypt.
    */
   public void decryptStream( InputStream in, OutputStream out ) throws IOException, GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a Message Digest algorithm") );

      // Input is a series of records, each a 4-byte length header followed by that many ciphertext
      // bytes, as written by encryptStream. Only a -1 from read ends the loop.
      int cnt = 0;
      byte[] buffer = null;
      while( cnt >= 0 )
      {
         buffer = new byte[4];
         cnt = in.read(buffer);
         // read may return fewer than 4 bytes, so the header is topped up to its full size.
         if( cnt > 0 ) cnt += in.readNBytes(buffer, cnt, 4 - cnt);
         if( cnt == 4 )
         {
            // The header bytes are turned into hex and parsed in base 16, so the first byte is the
            // most significant.
            String sxLen = Hex.toString(buffer);
            int iLen = Integer.parseInt(sxLen, 16);
            // This check runs before allocating, so a corrupt header cannot request a huge buffer.
            if( iLen > 32767 ) throw( new javax.crypto.IllegalBlockSizeException("Juice: Block size found on the"
                  + " data to be decrypted " + iLen + " exceeds maximum allowable value on Juice" + 32767
                  + "throwing exception assuming the data is corrupted") );

            buffer = new byte[iLen];
            // readNBytes returns fewer than iLen only at end of stream, so a short count means a
            // truncated record.
            cnt = in.readNBytes(buffer, 0, iLen);
            if( cnt < iLen )
               throw( new IOException("Input Stream inconsistent, number of bytes read: " + cnt + " is less than expected: "
                     + iLen) );
         }
         if( cnt > 0 )
         {
            byte[] eBuf = decryptIntoBytes(buffer);
            out.write(eBuf);
            out.flush();
            // Reset so that the loop ends only when the next header read returns -1.
            cnt = 0;
         }
      }
   }

   /**
    * Create a Digest string from a clear text byte array.
    *
    * @param dct The clear text bytes to be hashed.
    * @return String The digest string in hex.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public String digest( byte[] dct ) throws java.security.KeyException
   {

      if( !algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call. This Juice instance is not " + "initialzed for Digest") );

      byte[] ect = digestIntoBytes(dct);
      return( Hex.toString(ect) );
   }

   /**
    * Create a Digest string from a clear text string.
    *
    * @param inData The clear string to be hashed.
    * @return String The digest string in hex.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public String digest( String inData ) throws java.security.KeyException
   {

      if( !algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call. This Juice instance is not " + "initialzed for Digest") );

      return( digest(inData.getBytes()) );
   }

   /**
    * Create a Digest byte array from a clear text byte array.
    *
    * @param dct The clear bytes to be hashed.
    * @return byte[] The digest byte array.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public byte[] digestIntoBytes( byte[] dct ) throws java.security.KeyException
   {

      if( !algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call. This Juice instance is not " + "initialzed for Digest") );

      if( isDebugMode() ) log("digestIntoBytes(): Hashing " + dct.length + " bytes");
      // Clears any leftover state so the digest covers only dct.
      algMD.reset();
      byte[] ect = algMD.digest(dct);
      if( isDebugMode() ) log("digestIntoBytes(): Encrypted: " + Hex.toString(ect));
      return( ect );
   }

   /**
    * Create a Digest byte array from a clear text string.
    *
    * @param inData The clear string to be hashed.
    * @return byte[] The digest byte array.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public byte[] digestIntoBytes( String inData ) throws java.security.KeyException
   {

      if( !algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call. This Juice instance is not " + "initialzed for Digest") );

      return( digestIntoBytes(inData.getBytes()) );
   }

   /**
    * Encrypts clear text byte array into a hexadecimal string.
    *
    * @param dct The clear text byte array to encrypt.
    * @return String The encrypted "cipher" text as a hexadecimal string.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public String encrypt( byte[] dct ) throws GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a message digest algorithm") );

      return( encrypt(dct, 0, dct.length) );
   }

   /**
    * Encrypts a specific length of data from a byte array pointed to by a given offset.
    *
    * @param dct The byte array containing the data to encrypt.
    * @param offset The offset in the byte array where the data starts.
    *  @param len The amount of data to encrypt.
    * @return String The encrypted "cipher" text as a hexadecimal string.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public String encrypt( byte[] dct, int offset, int len ) throws GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a message digest algorithm") );

      byte[] ect = encryptIntoBytes(dct, offset, len);
      return( Hex.toString(ect) );
   }

   /**
    * Encrypts a text string into a hexadecimal string.
    *
    * @param inData The clear text string to encrypt.
    * @return String The encrypted "cipher" text as a hexadecimal string.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public String encrypt( String inData ) throws GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a message digest algorithm") );

      return( encrypt(inData.getBytes()) );
   }

   /**
    * Encrypts clear text byte array into a encrypted cipher byte array.
    *
    * @param dct The clear text byte array to encrypt.
    * @return byte[] The encrypted "cipher" text as a byte array.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public byte[] encryptIntoBytes( byte[] dct ) throws GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a message digest algorithm") );

      return( encryptIntoBytes(dct, 0, dct.length) );
   }

   /**
    * Encrypts a specific length of data from a byte array pointed to by a given offset.
    *
    * @param dct The byte array containing the data to encrypt.
    * @param offset The offset in the byte array where the data starts.
    * @param len The amount of data to encrypt.
    * @return byte[] The encrypted "cipher" text as a byte array.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public byte[] encryptIntoBytes( byte[] dct, int offset, int len ) throws GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a message digest algorithm") );

      // The same cap limits each chunk in encryptStream; decryptStream rejects records whose
      // length header exceeds it.
      if( len > 32767 ) throw( new javax.crypto.IllegalBlockSizeException("Juice Block size requested" + len
            + " exceeds maximum allowable value " + 32767) );

      if( isDebugMode() ) log("encryptIntoBytes(): Encrypting " + len + " bytes");
      if( secretGenKey != null )
         alg.init(Cipher.ENCRYPT_MODE, secretGenKey);
      else
         alg.init(Cipher.ENCRYPT_MODE, secretKey);
      // The cipher always receives a padded copy, never the caller's array.
      byte[] ect = alg.doFinal(addPadding(dct, offset, len));
      if( isDebugMode() ) log("encryptIntoBytes(): Encrypted: " + Hex.toString(ect));
      return( ect );
   }

   /**
    * Encrypts a text string into a byte array.
    *
    * @param inData The clear text string to encrypt.
    * @return byte[] The encrypted "cipher" text as a byte array.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public byte[] encryptIntoBytes( String inData ) throws GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a message digest algorithm") );

      return( encryptIntoBytes(inData.getBytes()) );
   }

   /**
    * Encrypts from the given input stream while writing
    * the resultant data to output stream.
    *
    * @param int len set the block size in the encrypted stream.
    * @param in The clear text to stream in.
    * @param out The encrypted data to write to.
    * @exception IOException Standard Java input/output exception.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid.
    */
   public void encryptStream( int len, InputStream in, OutputStream out ) throws IOException, GeneralSecurityException
   {

      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a Message Digest algorithm") );

      // len is also the size of each plaintext chunk, and each chunk is encrypted as its own
      // record.
      if( len > 32767 ) throw( new javax.crypto.IllegalBlockSizeException("Juice Block size requested" + len
            + " exceeds maximum allowable value " + 32767) );

      int cnt = 0;
      byte[] buffer = new byte[len];
      String dataLen = null;
      while( cnt >= 0 )
      {
         // A short read simply produces a shorter record; the last record is usually short.
         cnt = in.read(buffer, 0, buffer.length);
         if( cnt > 0 )
         {
            byte[] eBuf = encryptIntoBytes(buffer, 0, cnt);
            // The length header counts ciphertext bytes, padding and any CBC prefix included. The
            // reading side expects it to be exactly 4 bytes.
            dataLen = Hex.intToString(eBuf.length);
            out.write(Hex.fromString(dataLen));
            out.write(eBuf);
            out.flush();
            cnt = 0;
         }
      }
   }

   /**
    * Encrypts from the given input stream while writing
    * the resultant data to output stream. Block size is
    * set to the default - 1023 bytes at a time.
    *
    * @param in The clear text to stream in.
    * @param out The encrypted data to write to.
    * @exception IOException Standard Java input/output exception.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid.
    */
   public void encryptStream( InputStream in, OutputStream out ) throws IOException, GeneralSecurityException
   {
      if( algP.isMessageDigest() ) throw( new InvalidMethodCallException("Invalid Method call for a Message Digest algorithm") );

      // With padTo 8, a full 1023-byte chunk plus the count byte makes exactly 1024 bytes, so only
      // the count byte is added (1032 bytes in CBC mode).
      int len = 1023;
      encryptStream(len, in, out);
   }

   /**
    * Generates a random key for the algorithm
    * previously specified. May not work with some algorithms,
    * (i.e. If you are using Triple DES).
    *
    * @exception NoSuchAlgorithmException If the algorithm
    * isn't recognized by the provider JCE.
    */
   public String generateKey() throws NoSuchAlgorithmException, java.security.KeyException
   {

      if( algP.isMessageDigest() ) throw( new KeyException("MessageDigest algorithm does not support key generation") );

      // The cipher methods do not regenerate CBC state for a generated key, so key generation is
      // refused in CBC mode.
      if( algP.isModeCBC() ) throw( new KeyException("CBC mode algorithm does not support key generation") );

      // The key generator uses only the algorithm part of the name, for example DESede from
      // DESede/ECB/NoPadding.
      KeyGenerator keygen = KeyGenerator.getInstance(algorithm);
      // The generated key replaces secretKey for all later operations until a key setter clears
      // it.
      secretGenKey = keygen.generateKey();
      return( getEncodedKey() );
   }

   /**
    * Retrieves the current JuiceP associated with the algoritm name used.
    *
    * @return String The JuiceP (key) instance associated with the algorithm
    */
   protected String getAlgPKey()
   {
      return( algP.getKey() );
   }

   /**
    * Retrieves an array of algorithm names enabled in Juice.
    *
    * @return String[] The array of enabled algorithm names.
    */
   public String[] getEnabledAlgorithms()
   {
      if( isDebugMode() ) log("getEnabledAlgorithms(): Params contains " + aParams.size() + " keys.");
      String[] pKeys = new String[aParams.size()];
      int i = 0;
      Enumeration e = aParams.keys();
      while( e.hasMoreElements() )
      {
         String thisKey = (String) e.nextElement();
         if( isDebugMode() ) log("getEnabledAlgorithms(): Key[" + i + "]=" + thisKey + ", status=");
         // Disabled entries are skipped without advancing i, so pKeys holds only enabled names,
         // packed at the front.
         if( !((JuiceP) aParams.get(thisKey)).isEnabled() ) continue;
         pKeys[i] = thisKey;
         i++;
      }
      // Trims the array to the number of enabled names found.
      return( java.util.Arrays.copyOf(pKeys, i) );
   }

   /**
    * Retrieves the current key used for encrypting or decrypting
    * data when algorithms like DES, DESEDE, or Blowfish, encode the encryption
    * keys as random byte strings that are not easy to read.
    *
    * @return String The current Juice key in hexadecimal
    */
   public String getEncodedKey()
   {
      // Non-null only after generateKey and before any later key change.
      if( secretGenKey != null )
         return( Hex.toString(secretGenKey.getEncoded()) );
      else
         return( null );
   }

   private String getEncryptedKey( String keyPropName, String fn ) throws GeneralSecurityException, IOException
   {
      Properties p = readProperties(fn);
      // The stored value is hex ciphertext. A missing property is reported as a KeyException with
      // no message.
      String eKey = (String) p.get(keyPropName);

      if( eKey == null )
      {
         throw( new KeyException() );
      }
      // A default-constructed Juice uses the default algorithm and its table key, the same setup
      // storeEncryptedKey encrypts with. The two must stay matched for stored keys to read back.
      Juice cWrap = new Juice();
      String key = cWrap.decrypt(eKey);
      if( key == null )
         throw( new KeyException() );

      if( isDebugMode() ) log("getEncryptedKey(): encrypted key " + keyPropName + " read from " + fn);
      return( key );
   }

   public String getInfo()
   {
      return( "Juice - JAVA UTILITY IMPLEMENTING CRYPTOGRAPHIC EXTENSIONS. \n" + " American Express Java Reusable component. \n" + " Version 2.x" );
   }

   /**
    * Retrieves the typical encryption key length
    * required to perform encryption and/or decryption.
    *
    * @return int The key length in bytes, -1 if unknown.
    */
   public int getKeyLength()
   {
      return( algP.getKeyLength() );
   }

   /**
    * Retrieves the algorithm name used when
    * creating the cipher instance. This name
    * may have padding information appended to it
    * if it was used in the constructor call.
    *
    * @return String The algorithm name, ex. DES/ECB/NoPadding
    */
   public String getName()
   {
      return( algName );
   }

   protected byte[] getNextIV()
   {
      // A SecureRandom is set only in CBC mode, which is also the only path that calls this.
      random.nextBytes(iv);
      return( iv );
   }

   protected String getPkClassName()
   {
      return( pkClassName );
   }

   protected String getPkClassPath()
   {
      return( pkClassPath );
   }

   private void getProperties()
   {

      // The class name is set here because init passes it to JuicePT right after this call.
      setPkClassName("com.telrilor.util.juice.JuicePKP");
   }

   /**
    * Retrieves an array of algorithm names supported by Juice.
    *
    * @return String[] The array of enabled algorithm names
    */
   public String[] getSupportedAlgorithms()
   {
      if( isDebugMode() ) log("getSupportedAlgorithms(): Params contains " + aParams.size() + " keys.");
      String[] pKeys = new String[aParams.size()];
      int i = 0;
      Enumeration e = aParams.keys();
      while( e.hasMoreElements() )
      {
         String thisKey = (String) e.nextElement();
         if( isDebugMode() ) log("getSupportedAlgorithms(): Key[" + i + "]=" + thisKey);
         pKeys[i] = thisKey;
         i++;
      }
      return( pKeys );
   }

   // initializes Juice tied to a specific algorithm name
   private final void init( String name, String key ) throws GeneralSecurityException
   {
      // Adds provider if one is set
      if( provider != null )
         Security.addProvider(provider);
      // Map name values onto algName
      if( name.equalsIgnoreCase("AES") )
         algName = "AES/ECB/NoPadding";
      else if( name.equalsIgnoreCase("DES-EDE3") )
         algName = "DESede/ECB/NoPadding";
      else
         algName = name;
      // The part before the first "/" names the key algorithm for SecretKeySpec and KeyGenerator;
      // a name without "/" is used whole.
      int i = algName.indexOf("/");
      if( i != -1 )
         algorithm = algName.substring(0, i);
      else
         algorithm = algName;
      getProperties();
      // A table passed to the private constructor is kept; otherwise one is built from
      // pkClassName.
      if( aParams == null ) aParams = new JuicePT(pkClassName);
      // The table is looked up by the name as passed, not by the mapped algName, so "AES" finds
      // the "AES" entry.
      algP = (JuiceP) aParams.get(name);
      // Throws when the entry is missing or disabled, which keeps the algP calls below from
      // running on null.
      isAlgorithmAllowed();
      // Supports both BlockCipher and Message Digest algorithms
      if( algP.isBlockCipher() )
      {
         // Set up Block Cipher (cipher)
         if( key == null )
         {
            // Without an explicit key, the table's key for this algorithm is used. Keys are hex
            // strings.
            algKey = algP.getKey();
         }
         else
         {
            algKey = key;
         }
         // Only block ciphers set padTo; for digests it keeps its field value of 1.
         padTo = algP.getPadTo();
         if( provider != null )
         {
            alg = Cipher.getInstance(algName, provider);
         }
         else
            alg = Cipher.getInstance(algName);
         secretKey = new SecretKeySpec(Hex.fromString(algKey), algorithm);
         // Clears any key from an earlier generateKey so the key just set takes effect.
         secretGenKey = null;
         if( algP.isModeCBC() )
         {
            seedIV();
         }
      }
      else if( algP.isMessageDigest() )
      {
         // Set up Message Digest (digest)
         if( provider != null )
            algMD = MessageDigest.getInstance(algName, provider);
         else
            algMD = MessageDigest.getInstance(algName);
         // Any other algorithm type is rejected after algP has already been assigned.
         algMD.reset();
      }
      else
      {
         throw( new NoSuchAlgorithmException("Algorithm type is not supported") );
      }
   }

   protected final boolean isAlgorithmAllowed() throws java.security.NoSuchAlgorithmException
   {
      // The boolean result is never false: the method returns true or throws.
      if( algP != null && algP.isEnabled() )
         return( true );
      else
         throw( new java.security.NoSuchAlgorithmException("Algorithm " + getName() + " is not Supported in Juice v2.0") );
   }

   public boolean isBlockCipher()
   {
      return( algP.isBlockCipher() );
   }

   private boolean isDebugMode()
   {
      return( debugMode );
   }

   /**
    * Checks to see if DES/DES-EDE key is a weak key.
    *
    * @param sKey The key value to compare for weakness.
    * @return boolean True if the key is weak and not to be used! False if the key is OK.
    */
   public boolean isKeyWeak( byte[] sKey )
   {

      // The check runs only for the exact name DESede/ECB/NoPadding, which the default and the
      // DES-EDE3 alias both map to; any other name reports not weak.
      if( algName.equals("DESede/ECB/NoPadding") ) return( isWeak(sKey) );
      return( false );
   }

   /**
    * This method checks whether the algorithm is a message digest.
    * Message Digests are unidirectional, they cannot be decrypted.
    *
    * @return true - if the algorithm is a message digest, otherwise false.
    */
   public boolean isMessageDigest()
   {
      return( algP.isMessageDigest() );
   }

   /**
    * Checks to see if the current cipher mode is in CBC.
    * @return boolean - True if in CBC, false if not.
    */
   public boolean isModeCBC()
   {
      return( algP.isModeCBC() );
   }

   /**
    * This method checks whether the user has requested to disable
    * doing padding when performing encryption/decryption operations.
    *
    * @return true - If the user has requested that padding not be performed, otherwise false.
    */
   public boolean isNoPadding()
   {
      return( noPadding );
   }

   /**
    * Checks to see if DES/DES-EDE key is a weak key.
    *
    * @param key The key value to compare for weakness.
    * @return boolean True if the key is weak,. False if the key is not weak.
    */
   protected boolean isWeak( byte[] key )
   {

      // The key must be at least 24 bytes, three 8-byte DES keys. The key counts as weak if any
      // single third is weak.
      if( isWeak(key, 0) || isWeak(key, 8) || isWeak(key, 16) ) return( true );
      // The mask 0xfe drops the low parity bit of each byte, so keys that differ only in parity
      // compare as equal.
      long k1 = ((key[ 0] & 0xfeL) << 56 | (key[ 1] & 0xfeL) << 48 | (key[ 2] & 0xfeL) << 40 | (key[ 3] & 0xfeL) << 32 | (key[ 4] & 0xfeL) << 24
            | (key[ 5] & 0xfeL) << 16 | (key[ 6] & 0xfeL) <<  8 | (key[ 7] & 0xfeL));
      long k2 = ((key[ 8] & 0xfeL) << 56 | (key[ 9] & 0xfeL) << 48 | (key[10] & 0xfeL) << 40 | (key[11] & 0xfeL) << 32 | (key[12] & 0xfeL) << 24
            | (key[13] & 0xfeL) << 16 | (key[14] & 0xfeL) <<  8 | (key[15] & 0xfeL));
      long k3 = ((key[16] & 0xfeL) << 56 | (key[17] & 0xfeL) << 48 | (key[18] & 0xfeL) << 40 | (key[19] & 0xfeL) << 32 | (key[20] & 0xfeL) << 24
            | (key[21] & 0xfeL) << 16 | (key[22] & 0xfeL) <<  8 | (key[23] & 0xfeL));
      // With k1 equal to k2, or k2 equal to k3, encrypt-decrypt-encrypt reduces to single DES. The
      // code also rejects k1 equal to k3.
      return( k1 == k2 || k2 == k3 || k1 == k3 );
   }

   // compares each value to make sure of DES weakness
   protected boolean isWeak( byte[] key, int offset )
   {
      // Parity bits are cleared, so 0xff and 0xfe count the same.
      int a = (key[offset ] & 0xfe) << 8 | (key[offset + 1] & 0xfe);
      int b = (key[offset + 2] & 0xfe) << 8 | (key[offset + 3] & 0xfe);
      int c = (key[offset + 4] & 0xfe) << 8 | (key[offset + 5] & 0xfe);
      int d = (key[offset + 6] & 0xfe) << 8 | (key[offset + 7] & 0xfe);
      // True only when each of the four byte pairs is 0x0000 or 0xfefe after masking.
      return( (a == 0 || a == 0xfefe) && (b == 0 || b == 0xfefe) && (c == 0 || c == 0xfefe) && (d == 0 || d == 0xfefe) );
   }

   private void log( String logData )
   {
      logger.debug(logData);
   }

   /**
    * MergeKeys method combines a randomly generated key with the default
    * key contained with the algorithm. Can only be used with algorithms that
    * have default keys. If used after a generateKey is performed, the default
    * key will be used to combine with the key in memory.
    *
    * @exception InvalidKeyException If the jcewrapper cannot perform the operation
    * between the keys.
    */
   public void mergeKeys() throws java.security.InvalidKeyException
   {

      // Uses the current algKey, not a key from generateKey, and XORs it with the table's key. The
      // loop runs over the first array's length, so the second must be at least as long.
      byte[] bytekey1 = Hex.fromString(algKey);
      byte[] bytekey2 = Hex.fromString(algP.getKey());
      for( int i = 0; i < bytekey1.length; i++ )
         bytekey1[i] ^= bytekey2[i];

      if( isDebugMode() ) log("mergeKeys(): current key merged with default key");
      if( isKeyWeak(bytekey1) )
      {
         throw( new InvalidKeyException("Detected weak Triple-DES key") );
      }
      // The merged key becomes the current key and, through secretGenKey being cleared, is the one
      // encryption uses.
      algKey = Hex.toString(bytekey1);
      secretKey = new SecretKeySpec(Hex.fromString(algKey), algorithm);
      secretGenKey = null;
   }

   /**
    * Updates the current key by merging the keys.
    *
    * @exception InvalidKeyException If the jcewrapper cannot perform the operation
    * between the keys.
    */
   public void mergeKeys( String key1 ) throws java.security.InvalidKeyException
   {

      // The user key's length sets the loop, so algKey must be at least as long.
      byte[] bytekey1 = Hex.fromString(key1);
      byte[] bytekey2 = Hex.fromString(algKey);
      for( int i = 0; i < bytekey1.length; i++ )
         bytekey1[i] ^= bytekey2[i];

      if( isDebugMode() ) log("mergeKeys(): user key merged with current key");
      if( isKeyWeak(bytekey1) )
      {
         throw( new InvalidKeyException("Detected weak Triple-DES key") );
      }
      algKey = Hex.toString(bytekey1);
      secretKey = new SecretKeySpec(Hex.fromString(algKey), algorithm);
      secretGenKey = null;
   }

   /**
    * Updates the current key by merging the user's keys.
    *
    * @exception InvalidKeyException If the jcewrapper cannot perform the operation
    * between the keys.
    */
   public void mergeKeys( String key1, String key2 ) throws java.security.InvalidKeyException
   {

      // key2 must be at least as long as key1. The XOR result replaces the current key.
      byte[] bytekey1 = Hex.fromString(key1);
      byte[] bytekey2 = Hex.fromString(key2);
      for( int i = 0; i < bytekey1.length; i++ )
         bytekey1[i] ^= bytekey2[i];

      if( isDebugMode() ) log("mergeKeys(): user keys merged");
      if( isKeyWeak(bytekey1) )
      {
         throw( new InvalidKeyException("Detected weak Triple-DES key") );
      }
      algKey = Hex.toString(bytekey1);
      secretKey = new SecretKeySpec(Hex.fromString(algKey), algorithm);
      secretGenKey = null;
   }

   /**
    * This method checks to if the current cipher
    * uses padding. If the cipher object was instantiated
    * with padding, in the constructor call, then return true.
    *
    * @return true - If the cipher is using padding, false if not.
    */
   public boolean needPadding()
   {
      // Reflects the table's padTo only; it ignores the setNoPadding flag.
      return( padTo > 1 );
   }

   // reads key properties from a custom property file
   private java.util.Properties readProperties( String fileName ) throws IOException
   {

      InputStream is = null;
      Properties props = new java.util.Properties();

      try
      {
         // look the file up on the classpath first, then fall back to the file system
         try
         {
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
         }
         catch( Throwable t )
         {
         }
         // A null stream means the resource was not found or the class-loader lookup failed, since
         // any Throwable there is swallowed, so the plain file path is tried next.
         if( is == null ) is = new java.io.FileInputStream(new java.io.File(fileName));
         props.load(is);
      }
      catch( java.io.IOException ioe )
      {
         if( isDebugMode() ) log("readProperties(" + fileName + "): IOException=" + ioe.getMessage());
         // The rethrown exception names the file; a missing file arrives here as
         // FileNotFoundException.
         throw( new java.io.IOException("readProperties(" + fileName + ") failed - " + ioe.getMessage()) );
      }
      finally
      {
         try
         {
            if( is != null ) is.close();
         }
         catch( IOException e )
         {
         }
      }
      return( props );
   }

   /**
    * Recrypt a byte array "cipher" text using a different key.
    *
    *
    * @return byte[]  Recrypted encrypted cipher text.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public byte[] recrypt( byte[] ect, Juice cWrap ) throws GeneralSecurityException
   {

      // Decrypts with this instance's key and re-encrypts with cWrap's, so cWrap must be a cipher
      // instance, not a digest.
      byte[] dct = decryptIntoBytes(ect);
      return( cWrap.encryptIntoBytes(dct, 0, dct.length) );
   }

   /**
    * Recrypt a string encrypted "cipher text" using a different key.
    *
    * @param  inData A hex string containing the encrypted cipher text.
    * @return String Encrypted cipher text.
    * @exception KeyException Checked exception thrown when a mismatch between
    * the block size or key size is invalid
    */
   public String recrypt( String inData, Juice cWrap ) throws GeneralSecurityException
   {

      // The plaintext passes through a String in the platform charset, so it must be text that
      // charset round-trips.
      String dData = decrypt(Hex.fromString(inData));
      return( cWrap.encrypt(dData.getBytes()) );
   }

   /**
    * Recrypt an stream of encrypted or "cipher" text using a different key.
    *
    * @param in The encrypted data to stream in.
    * @param out The decrypted clear text to write to.
    * @exception IOException Standard Java input/output exception.
    * @exception GeneralSecurityException Checked exception thrown when given invalid data to decrypt.
    */
   public void recryptStream( InputStream in, OutputStream out, Juice cWrap ) throws IOException, GeneralSecurityException
   {

      int cnt = 0;
      byte[] buffer = null;
      String dataLen = null;
      // Uses the same record format as decryptStream and encryptStream. Each record is
      // re-encrypted and written with a new length header, because cWrap's ciphertext may differ
      // in size.
      while( cnt >= 0 )
      {
         buffer = new byte[4];
         cnt = in.read(buffer);
         if( cnt > 0 ) cnt += in.readNBytes(buffer, cnt, 4 - cnt);
         if( cnt == 4 )
         {
            String sxLen = Hex.toString(buffer);
            int iLen = Integer.parseInt(sxLen, 16);
            buffer = new byte[iLen];
            cnt = in.readNBytes(buffer, 0, iLen);
            if( cnt < iLen )
               throw( new IOException("Input Stream inconsistent, number of bytes read: " + cnt + " is less than expected: "
                     + iLen) );
         }
         if( cnt > 0 )
         {
            byte[] dBuf = decryptIntoBytes(buffer);
            byte[] eBuf = cWrap.encryptIntoBytes(dBuf);
            dataLen = Hex.intToString(eBuf.length);
            out.write(Hex.fromString(dataLen));
            out.write(eBuf);
            out.flush();
            cnt = 0;
         }
      }
   }

   // method to remove padding characters
   private byte[] removePadding( byte[] inData )
   {

      if( isNoPadding() ) return( inData );
      byte[] bp = null;
      int dataLength = 0;
      int padLength = 0;
      if( isDebugMode() ) log("removePadding(): " + inData.length + " bytes with padding");
      if( algP.isModeCBC() )
      {
         // In CBC mode the count byte follows the 8-byte random prefix. The count includes itself,
         // so the data is length minus count minus 8, copied from index 9.
         padLength = inData[8];
         dataLength = inData.length - padLength - 8;
         bp = new byte[dataLength];
         System.arraycopy(inData, 9, bp, 0, dataLength);
      }
      else
      {
         // For example, a 16-byte block with count 6 gives 10 data bytes, starting at index 1.
         padLength = inData[0];
         dataLength = inData.length - padLength;
         bp = new byte[dataLength];
         System.arraycopy(inData, 1, bp, 0, dataLength);
      }
      if( isDebugMode() ) log("removePadding(): Removed " + padLength + " padding characters.");
      return( bp );
   }

   private void seedIV()
   {

      // Set up the random source for the next IV.
      random = new java.security.SecureRandom();
   }

   /**
    * Use this method to just set the key without all the extra foolishness.
    *
    * @param newKey Value to set the key to.
    */
   public void setNewKey( String newKey )
   {
      if( isDebugMode() ) log("setNewKey(): New key set");
      // newKey must be a hex string. Clearing secretGenKey makes this key the one that is used.
      algKey = newKey;
      secretKey = new SecretKeySpec(Hex.fromString(algKey), algorithm);
      secretGenKey = null;
   }

   /**
    * This method sets the padding flag. If no padding is set
    * to true then no padding characters are added when performing
    * encryption operations, otherwise padding is done.
    *
    * @param newNoPadding set to true if padding operations are to NOT be performed.
    */
   public void setNoPadding( boolean newNoPadding )
   {
      noPadding = newNoPadding;
   }

   protected void setPkClassName( String newPkClassName )
   {
      pkClassName = newPkClassName;
   }

   protected void setPkClassPath( String newPkClassPath )
   {
      pkClassPath = newPkClassPath;
   }

   /**
    * This method adds an encrypted key value to a properties file.
    *
    * @param skey This is the actual key to be stored in the properties file.
    * @param keyname This is the name of the property to store it as.
    * @throws GeneralSecurityException Various forms of security exceptions.
    * @throws IOException Standard IOExceptions when trying to read or write a file.
    */
   public void storeEncryptedKey( String skey, String keyname, String fn ) throws GeneralSecurityException, IOException
   {
      if( isDebugMode() ) log("storeEncryptedKey(): " + keyname + " to be stored in " + fn);
      Properties pOut = new Properties();
      FileOutputStream out = null;
      try
      {

         // Encrypts with the default algorithm and its table key while sharing this instance's
         // table, matching how getEncryptedKey decrypts.
         Juice cw = new Juice(aParams);
         String eKey = cw.encrypt(skey);

         if( isDebugMode() ) log("storeEncryptedKey(): " + keyname + " encrypted");
         cw = null;
         try
         {
            // Existing entries are carried over, except the one being replaced.
            Properties p = readProperties(fn);
            Enumeration en = p.keys();
            while( en.hasMoreElements() )
            {
               String key = (String) en.nextElement();
               String val = (String) p.get(key);
               if( !key.equals(keyname) ) pOut.put(key, val);
            }
         }
         catch( Exception e )
         {
            // A file that exists but cannot be read aborts the write rather than overwriting it.
            // Only a missing file leads to a new one.
            if( new java.io.File(fn).exists() ) throw( new java.io.IOException("key file " + fn + " cannot be read - " + e.getMessage()) );
            System.out.println("Key file " + fn + "does not exist. Creating new one ");
         }
         if( eKey != null ) pOut.put(keyname, eKey);
         // The whole file is rewritten from pOut, so entries survive only because they were copied
         // above.
         out = new java.io.FileOutputStream(new java.io.File(fn));
         pOut.store(out, "Encryption key updated.");
         if( isDebugMode() ) log("storeEncryptedKey(): " + keyname + " written to " + fn);
      }
      catch( java.io.IOException ioe )
      {
         if( isDebugMode() ) log("storeEncryptedKey(): IOException=" + ioe.getMessage());
         throw( new java.io.IOException("storeEncryptedKey failed ... " + ioe.getMessage()) );
      }
      finally
      {
         try
         {
            if( out != null ) out.close();
         }
         catch( IOException ioe )
         {
         }
      }
   }
}
