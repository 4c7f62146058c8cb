/*
 * Pairs one charset's encoder and decoder, both set to replace malformed or unmappable input
 * rather than fail, with a single space as the replacement. The int codes in CHARSETS pick the
 * charset in the constructor. Encode and Decode then convert whole buffers, and the setters change
 * the replacement that later calls use.
 */
package com.gartalin.library.java.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public class CharsetEncoderDecoder {

    private final Charset charset;
    private final CharsetDecoder decoder;
    private final CharsetEncoder encoder;

    public static final class CHARSETS
        {
        public static final int ASCII =		0;
        public static final int ISOLATIN =	1;
        public static final int UTF8  =		2;
        public static final int UTF16 =		3;
        public static final int UTF16BE =	4;
        public static final int UTF16LE =	5;
        }



    public CharsetEncoderDecoder()
        {
        this(CHARSETS.ASCII);
        }

    public CharsetEncoderDecoder(int Charset_)
        {
        String mInUse = "US-ASCII";
        switch (Charset_)
            {
            // An unknown code falls through default into the ASCII case, so a code of 9 gives
            // US-ASCII.
            default:
            case CHARSETS.ASCII:    mInUse="US-ASCII";      break;
            case CHARSETS.ISOLATIN: mInUse="ISO-8859-1";    break;
            case CHARSETS.UTF8:     mInUse="UTF-8";         break;
            case CHARSETS.UTF16:	mInUse="UTF-16";        break;
            case CHARSETS.UTF16BE:	mInUse="UTF-16BE";      break;
            case CHARSETS.UTF16LE:	mInUse="UTF-16LE";      break;
            };


        charset = Charset.forName(mInUse);

        decoder = charset.newDecoder();
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.replaceWith(" ");

        encoder = charset.newEncoder();
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        encoder.onMalformedInput(CodingErrorAction.REPLACE);
        // The byte replacement is a space encoded in this same charset, so it matches what this
        // encoder produces.
        encoder.replaceWith(" ".getBytes(charset));
        }

    public  ByteBuffer Encode(CharBuffer CharBuffer_) throws CharacterCodingException
        {
        // Converts all remaining chars in one call and returns a new buffer; with REPLACE set, bad
        // input becomes the replacement instead of an exception. An encoder or decoder holds state
        // during a call, so one instance should not be used by two threads at once.
        return(encoder.encode(CharBuffer_));
        }

    public CharBuffer Decode(ByteBuffer ByteBuffer_) throws CharacterCodingException
        {
        return(decoder.decode(ByteBuffer_));
        }

    public void SetDecodingReplaceInvalidWith(String ReplaceWith)
        {
        // The string must be non-empty and no longer than the charset's maxCharsPerByte, or
        // replaceWith throws IllegalArgumentException.
        decoder.replaceWith(ReplaceWith);
        }

    public String GetDecodingReplaceInvalidWith()
        {
        return decoder.replacement();
        }

    public void SetEncodingReplaceInvalidWith(byte[] ReplaceWith)
        {
        // The bytes must be a legal replacement for this encoder, or replaceWith throws
        // IllegalArgumentException.
        encoder.replaceWith(ReplaceWith);
        }

    public byte[] GetEncodingReplaceInvalidWith()
        {
        return encoder.replacement();
        }

    }
