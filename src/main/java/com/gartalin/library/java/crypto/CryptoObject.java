package com.gartalin.library.java.crypto;

import com.sun.crypto.provider.SunJCE;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Basic Java Crypto Object
 */
public final class CryptoObject
{
    private final Provider cryptoProvider = new SunJCE();
    private final SecretKey theKey;
    private final Cipher cipher;
    private final IvParameterSpec ivSpec;


    /**
     * Creates the key and cipher for the chosen algorithms
     * @param theKeyInfo - Information used to create the secret Key
     * @param iv - Information used to create the IV
     * @param encAlgorithim - Encryption Algorithm
     * @param encType - Encryption Cipher Algorithm
     * @throws CryptoFailedException crypto failure exception
     */
    public CryptoObject  (byte[] theKeyInfo, byte[] iv, KEY_ALGORITHM encAlgorithim, CIPHER_ALGORITHM encType) throws CryptoFailedException
    {
        Security.addProvider(cryptoProvider);

        int keySize = 24;
        String keyAlg = "DESede";
        String cipAlg = "DESede/CBC/PKCS5Padding";

        switch (encAlgorithim)
        {
            case DES:
            {
                keySize = 8;
                keyAlg = "DES";
                break;
            }

            //Defaults to Triple DES
            default:
            {
                break;
            }
        }

        switch (encType)
        {
            case DES:
            {
                cipAlg = "DES/CBC/PKCS5Padding";
                break;
            }

            //Defaults to Triple DES
            default:
            {
                break;
            }
        }

        try
        {
            // Check the Key Size and pad if necessary
            if (theKeyInfo.length != keySize)
            {
                byte[] tempKey = theKeyInfo.clone();
                theKeyInfo = new byte[keySize];

                // Copy The Information, zero-filling the rest
                for(int i = 0; i < keySize; i++)
                {
                    if(i < tempKey.length)
                    {
                        theKeyInfo[i] = tempKey[i];
                    }
                    else
                    {
                        theKeyInfo[i] = 0x00;
                    }
                }
            }

            // Check the IV and pad if necessary
            if (iv.length != 8)
            {
                byte[] tempIV = iv.clone();
                iv = new byte[8];

                // Copy The Information, zero-filling the rest
                for(int i = 0; i < 8; i++)
                {
                    if(i < tempIV.length)
                    {
                        iv[i] = tempIV[i];
                    }
                    else
                    {
                        iv[i] = 0x00;
                    }
                }
            }

            // Create the IV Parameter
            ivSpec = new IvParameterSpec(iv);

            KeySpec encKeySpec;

            switch(encAlgorithim)
            {
                // Create the DES Spec
                case DES:
                {
                    encKeySpec = new DESKeySpec(theKeyInfo);
                    break;
                }
                case TripleDES:
                {
                    encKeySpec = new DESedeKeySpec(theKeyInfo);
                    break;
                }
                default:
                {
                    encKeySpec = new DESedeKeySpec(theKeyInfo);
                    break;
                }

            }

            SecretKeyFactory skf = SecretKeyFactory.getInstance(keyAlg, cryptoProvider);

            theKey = skf.generateSecret(encKeySpec);

            // Create Cipher object
            cipher = Cipher.getInstance(cipAlg, cryptoProvider);

            cipher.init(Cipher.ENCRYPT_MODE, theKey, ivSpec);

        }
        catch(InvalidKeyException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Raise Exception
            throw new CryptoFailedException("Unable to create Encryptor object\n", e);
        }
        catch(NoSuchAlgorithmException e) 
        {
            // Print Stack Trace
            e.printStackTrace();

            // Raise Exception
            throw new CryptoFailedException("Unable to create Encryptor object\n", e);
        }
        catch(NoSuchPaddingException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Raise Exception
            throw new CryptoFailedException("Unable to create Encryptor object\n", e);
        }
        catch(InvalidKeySpecException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Raise Exception
            throw new CryptoFailedException("Unable to create Encryptor object\n", e);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Raise Exception
            throw new CryptoFailedException("Unable to create Encryptor object\n", e);
        }

    }

    /**
     * Encrypts data using the Chosen Algorithm
     * @param src - data to encrypt
     * @return Encrypted Data
     * @throws CryptoFailedException - encryption failed
     */
    public final byte[] Encrypt(byte[] src) throws CryptoFailedException
    {
        try
        {
            // Set the Encryption Mode
            cipher.init(Cipher.ENCRYPT_MODE, theKey, ivSpec);

            // Encrypt the Data
            byte[] tempSrc = src.clone();
            return    cipher.doFinal(tempSrc);
        }
        catch(IllegalBlockSizeException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Raise Exception
            throw new CryptoFailedException("Unable to encrypt data", e);
        }
        catch(BadPaddingException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Raise Exception
            throw new CryptoFailedException("Unable to encrypt data", e);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Raise Exception
            throw new CryptoFailedException("Unable to encrypt data", e);
        }
        catch(InvalidKeyException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Raise Exception
            throw new CryptoFailedException("Unable to encrypt data", e);
        }
    }

    /**
     * Decrypts data using the Chosen Algorithm
     * @param src - data to decrypt
     * @return Decrypted Data
     * @throws CryptoFailedException - decryption failed
     */
    public final byte[] Decrypt(byte[] src) throws CryptoFailedException
    {
 
        byte[] returnVal = null;

        try
        {
            // Set Decryption Mode
            cipher.init(Cipher.DECRYPT_MODE, theKey, ivSpec);

            // Decrypt The Data
            byte[] tempSrc = src.clone();
            returnVal = cipher.doFinal(tempSrc);
        }
        catch(IllegalBlockSizeException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Decryption failed. Exception Caught
            throw new CryptoFailedException("Unable to decrypt data", e);
        }
        catch(BadPaddingException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Decryption failed. Exception Caught
            throw new CryptoFailedException("Unable to decrypt data", e);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Decryption failed. Exception Caught
            throw new CryptoFailedException("Unable to decrypt data", e);
        }
        catch(InvalidKeyException e)
        {
            // Print Stack Trace
            e.printStackTrace();

            // Decryption failed. Exception Caught
            throw new CryptoFailedException("Unable to decrypt data", e);
        }

        return returnVal;
    }

    /**
     * The key algorithms that are valid in this class
     */
    public enum KEY_ALGORITHM
    {
        DES, TripleDES
    }

    /**
     * The cipher algorithms that are valid in this class
     */
    public enum CIPHER_ALGORITHM
    {
        DES, TripleDES
    }
}
