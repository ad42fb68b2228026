package dw.util;

import com.dralelor.core.script.capi.adapter.API;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
* The Bytes class is a nonmutable byte array.
* This can be used, e.g., to pass around binary data in a flow variable. 
*/
public class Bytes extends API  {

	/**
	* The maximum number of bytes in Bytes object. 
	*/
	public static final long MAX_BYTES = 10L * 1024L;

	/** 
	* The default encoding when converting from/to string. 
	*/
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	* Factory for creating Bytes from a byte array. 
	*/
	public static class Factory
	{
		/**
		 * Creates a Bytes object from the provided byte array.
		 * 
		 * @throws IllegalArgumentException if data size exceeds the limit. 
		 */
		public Bytes create(byte[] data)
		{
			// init copies the bytes, so changing the caller's array afterwards doesn't change this
			// object.
			return new Bytes(data);
		}

		/**
		 * Creates a Bytes object from a section of the provided byte array.
		 * 
		 * @param data The byte array.
		 * @param offset The start index.
		 * @param length  The number of bytes to use. 
		 */
		public Bytes create(byte[] data, int offset, int length)
		{
			return new Bytes(data, offset, length);
		}

		public static Factory instance = new Factory();
	}

	/** 
	* The byte data. 
	*/
	private byte[] data;

	/**
	 * Creates a byte array using the default UTF-8 encoding.  
	 * 
	 * @param str The string to be converted to a byte array.
	 * 
	 * @throws IllegalArgumentException In case input string length exceeds the maximum size of the byte array.
	 */
	public Bytes(String str)
	{
		this(str, DEFAULT_ENCODING);
	}

	/**
	 * Creates a byte array using the provided encoding. 
	 * 
	 * @param str The string to be converted to a byte array.
	 * @param enc The encoding to use for string to byte conversion 
	 * 
	 * @throws IllegalArgumentException In case input string length exceeds the maximum size of the byte array.
	 */
	public Bytes(String str, String enc)
	{
		// A null encoding falls back to UTF-8.
		if (enc == null) enc = DEFAULT_ENCODING; // fall back to the default encoding
		// Characters are counted first as a quick reject. The exact byte limit is enforced in
		// init: 6000 'é' pass here but encode to 12000 UTF-8 bytes and are rejected there.
		validateLength(str);
		try
		{
			byte[] strBytes = str.getBytes(enc);
			init(strBytes, 0, strBytes.length);
		}
		catch(UnsupportedEncodingException uee)
		{
			// Unknown encoding names surface as IllegalArgumentException, matching the size
			// errors.
			throw new IllegalArgumentException("Unsupported encoding:  " + enc);	
		}
	}

	/**
	 * Creates a byte array. 
	 * 
	 * @param data The bytes to be stored.
	 * 
	 * @throws IllegalArgumentException in case the data size exceeds the limit. 
	 */
	private Bytes(byte[] data)
	{
		this(data, 0, data.length);
	}

	/**
	 * Creates a byte array using a subinterval of bytes in the given array object.  
	 * 
	 * @param data The array from which the bytes are to be copied. 
	 * @param offset The index of the first byte to copy.
	 * @param length  The number of bytes to copy.
	 */
	private Bytes(byte[] data, int offset, int length)
	{
		init(data, offset, length);
	}

	/**
	 * Returns the byte at the specified offset in the array. The first byte is located at offset 0.
	 * 
	 * @param offset A positive integer that specifies the offset of the byte in the byte array.
	 * 
	 * @throws ArrayIndexOutOfBoundsException if offset is not a valid byte location.
	 */
	public int byteAt(int offset)
	{
		// Java bytes are signed, so results lie in -128..127; 0xFF is returned as -1.
		return data[offset];
	}

	/**
	 * Returns a byte array starting at the specified offset and length. 
	 * 
	 * @param offset A positive integer that specifies the offset of the byte in the byte array.
	 * @param length A positive integer that specifies the length of the byte sequence.
	 * 
	 * @throws IllegalArgumentException if length is negative.
	 * @throws ArrayIndexOutOfBoundsException if offset and length do not lie within the byte array.
	 */
	public Bytes bytesAt(int offset, int length)
	{
		if (length < 0)
		{
			throw new IllegalArgumentException("length must be >= 0");
		}
		// offset equal to the length with length 0 is accepted and yields an empty Bytes.
		if (offset < 0 || offset > getLength() || offset + length > getLength())
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		byte[] bytes = Arrays.copyOfRange(data, offset, offset + length);
		return new Bytes(bytes);
	}

	/**
	 * Creates a byte array by reversing the bytes.  
	 * 
	 * @return New bytes array with the bytes in reverse order.
	 * */
	public Bytes reverse()
	{
		// The reversal runs on a copy so this object's data never changes.
		byte[] reversed = Arrays.copyOf(data, data.length);
		ArrayUtils.reverse(reversed);
		return new Bytes(reversed);
	}

	/**
	 * The length of the byte array.
	 */
	public int getLength()
	{
		return data.length;
	}

	/**
	 * Creates a string from a byte array using the default encoding (UTF-8). 
	 */
	public String toString()
	{
		return toString(DEFAULT_ENCODING);
	}

	/**
	 * Creates a string from a byte array using the provided encoding.  
	 */
	public String toString(String encoding)
	{
		try
		{
			return new String(data, encoding);
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new IllegalArgumentException("Unsupported encoding:  " + encoding);
		}
	}	

	/**
	 * Creates a byte array from a Bytes; used internally. 
	 */
	public byte[] __toArray()
	{
		// Returns a copy so callers can't alter the stored bytes.
		return Arrays.copyOf(data, data.length);
	}
	
	/**
	 * Returns the two-byte short value starting at the specified offset in the array.  
	 * 
	 * @param offset A positive integer that specifies the offset of the two bytes in the byte array.
	 * 
	 * @throws IndexOutOfBoundsException in case the input data does not contain sufficient bytes to get the short value at that offset. 
	 */
	public short shortAt(int offset)
	{
		validateOverflow(offset, 2);
		// Big-endian order: only the low byte is masked, so the high byte supplies the sign. 0x01
		// 0xFF gives 511 and 0xFF 0xFE gives -2.
		return (short)((data[offset] << 8) + (data[++offset] & 0xFF) );
	}

	/**
	 * Returns the int value starting at the specified offset in the array.  
	 * 
	 * @param offset A positive integer that specifies the offset of the four bytes in the byte array.
	 * 
	 * @throws IndexOutOfBoundsException in case the input data does not contain sufficient bytes to get the int value at that offset. 
	 */
	public int intAt(int offset)
	{
		validateOverflow(offset, 4);
		// Big-endian, with the first byte carrying the sign: 0x00 0x00 0x01 0x00 gives 256 and
		// 0xFF 0xFF 0xFF 0xFF gives -1.
		return (data[offset] << 24) + ((data[++offset] & 0xFF) << 16) +
			   ((data[++offset] & 0xFF) << 8) + (data[++offset] & 0xFF); 
	}

	/**
	* Check that it is ok to read 'length' bytes from 'offset' index into the byte array.
	* 
	* @throws IndexOutOfBoundsException in case the input data does not contain sufficient bytes resulting in the overflow. 
	*/
	private void validateOverflow(int offset, int length)
	{
		if (offset < 0)
		{
			throw new IndexOutOfBoundsException();
		}
		if (offset + length > data.length)
		{
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Initialize internal buffer.
	 * 
	 * @param data The byte array.
	 * @param offset The offset of the first byte to copy. 
	 * @param length The number of bytes to copy. 
	 * 
	 * @throws IllegalArgumentException if data size exceeds the limit.
	 */
	private void init(byte[] data, int offset, int length)
	{
		// The limit applies to the number of bytes actually kept, not to the size of the source
		// array.
		if (length > MAX_BYTES)
		{
			throw new IllegalArgumentException("Data size " + data.length + "  exceeds the limit of " + MAX_BYTES + " bytes.");
		}
		// Always stores a private copy, which is what keeps Bytes unchanged after construction.
		this.data = Arrays.copyOfRange(data, offset, offset + length); 
	}

	/**
	 * Returns an error if the string length has exceeded the MAX_BYTES limit.  
	 * 
	 * @param str The string to be validated.
	 * 
	 * @throws IllegalArgumentException if the string length exceeded the limit of MAX_BYTES.
	 */
	private void validateLength(String str)
	{
		// Compares the character count, not the encoded size, so passing here does not guarantee
		// the bytes fit.
		if (str.length() > MAX_BYTES)
		{
			throw new IllegalArgumentException("Encoding an input string of length " + str.length() + " requires more bytes than the maximum of " + MAX_BYTES);
		}
	}

}
