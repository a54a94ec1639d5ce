package com.syvirel.biz.xmla.compression.impl;

import com.syvirel.biz.xmla.compression.IBackwardMatcher;
import com.syvirel.biz.xmla.compression.UtilsCompression;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Standard implementation of the matching algorithm for the back-ends stream compression
 */
public class StandardMatcher implements IBackwardMatcher {

	
	/**
	 * Maximum number of bytes read while looking for a single match.
	 */
	public static final int MAX_REF = 264;
	/**
	 * Max length of a pattern indexed in the dictionary. 
	 */
	protected static final int MAX_LENGTH = 90;
	/** Byte array to compress*/
	byte[]in;
	/**Dynamic dictionary of what we have seen in the past*/
	Map<ByteString,Integer> dictionnary;
	/**Buffer which gathers byte that will be added to the dictionary once we have found a pattern*/
	List<Byte> buffer;
	/**Dictionary of what the current byte array begins with*/
	ByteString initialValue;

	/**
	 * Creates a StandardMatcher
	 * 
	 * @param in Byte array we want to compress
	 */
	public StandardMatcher (byte[] in){
		this.in=in;
		dictionnary=new HashMap<>();
		buffer=new ArrayList<>();
		initialValue=new ByteString();
	}

	/**
	 * Tries to match the input from pos.
	 * 
	 * This returns in fact two numbers: the offset encoded on 32 bits, and the match length also encoded on 32bits. 
	 * We check if the offset fits on 13 bits, if it doesn't we throw a {@link QuartetRuntimeException}.
	 * The returned value is only null if there is no match.
	 * 
	 * During this operation we might as well add what we have read to the dictionary. For each letter we add the corresponding
	 * mapping to what the current input begins with. Once we have finished this operation because we come across a letter we haven't seen
	 * the back-end detects it (the returned Long is null) and we must call {@link IBackwardMatcher#matchFrom(int)}.
	 * 
	 * 
	 * @param pos Position from which we try to match the input
	 * @return Offset followed by the length, or null;
	 */
	@Override
	public Long matchFrom(int pos) {
		// These are working copies so that bytes consumed while extending a candidate match are
		// not recorded unless a match is actually emitted.
		ByteString tempInitialValue=initialValue.clone();
		Map<ByteString,Integer> tempdictionnary=new HashMap<>(dictionnary);
		//We won't try to match anything shorter than 4 bytes/characters (the max number of characters we read before trying
		//to find a match (on average)
		int maxLen=in.length-4-pos+2;
		if(maxLen>MAX_REF) maxLen=MAX_REF;
		for(int matchSize=0;matchSize<maxLen;matchSize++){

			byte aByte=in[pos++];
			buffer.add(aByte);
			//We found an element which is the first in a match
			if (dictionnary.containsKey(new ByteString(UtilsCompression.convert(buffer.toArray(new Byte[buffer.size()]))))){
				//We can add this char to what we have already seen, we store this information
				tempInitialValue=tempInitialValue.addAndClone(aByte);
				putInDictionary(tempdictionnary,aByte,tempInitialValue);

				tempdictionnary.put(new ByteString(aByte), tempInitialValue.length()-1);
			} else {
				//We haven't found a match, but we have read more than 3 bytes (a match is encoded on 3 bytes) 
				//thus we use the end of this buffer (minus the last character) and add it the dictionary if it matches what we've seen
				if(buffer.size()>3){
					ByteString found=new ByteString(UtilsCompression.convert(buffer.toArray(new Byte[buffer.size()]))).removeLastAndClone();
					int length=found.length();
					// The buffer minus its last byte was found in the previous iteration, so this
					// lookup is expected to hit.
					int position=dictionnary.get(found);
					//Distance back to the start of the match
					int offSet=pos-position-length-1-1;
					// The offset must fit in 13 bits, so 8191 is the largest value accepted. The
					// check is done before any state is committed, so a throw leaves the
					// dictionary and initialValue unchanged.
					if(offSet>8191){
						throw new QuartetRuntimeException();
					}
					// The speculative copies are committed only once a match is returned. Until
					// then, the lookups above keep using the previous dictionary.
					dictionnary=tempdictionnary;
					initialValue=tempInitialValue;

					buffer.clear();
					// Packs the offset into the high 32 bits and the length into the low 32 bits.
					// For example, offset 5 and length 4 give (5L<<32)|4. The length is never
					// negative here, so the int widening cannot smear sign bits over the offset.
					return ((long)offSet<<32)|(length);
				} else {
					//We haven't found a match and we only have less than 4 bytes in the buffer,
					//we only add this one byte to the dictionary

					Byte lastByte=buffer.get(0);
					initialValue=initialValue.addAndClone(lastByte);
					putInDictionary(dictionnary,lastByte,initialValue);
					// The single-byte key is mapped to the newest position and overwrites any
					// earlier occurrence.
					dictionnary.put(new ByteString(lastByte), initialValue.length()-1);
					buffer.clear();
					return null;
				}
			}

		}
		//We have read the whole range.
		//Same process than presented before in the loop
		if(buffer.size()>3){
			ByteString found=new ByteString(UtilsCompression.convert(buffer.toArray(new Byte[buffer.size()]))).removeLastAndClone();
			int length=found.length();
			int position=dictionnary.get(found);
			int offSet=pos-position-length-1-1;
			if(offSet>8191){
				throw new QuartetRuntimeException();
			}

			dictionnary=tempdictionnary;
			initialValue=tempInitialValue;

			buffer.clear();
			return ((long)offSet<<32)|(length);
		} else {
			Byte lastByte=buffer.get(0);
			initialValue=initialValue.addAndClone(lastByte);
			putInDictionary(dictionnary,lastByte,initialValue);
			dictionnary.put(new ByteString(lastByte), initialValue.length()-1);
			buffer.clear();
			return null;
		}
	}


	/**
	 * Puts the initial values in the dictionary.
	 * 
	 * Since we parse the string linearly we do not need to add the whole initialValue to the dictionary:
	 * since if we start a match from at least the (initialValue.length-MAX_LENGTH)th character we can retrieve it
	 * 
	 * @param dictionnary Dictionary where we put the initialValue substrings.
	 * @param aByte Last added byte to the initialValue (for lookup)
	 * @param initialValue Stream of byte we have looked up so far
	 */
	protected void putInDictionary(Map<ByteString,Integer> dictionnary,Byte aByte,ByteString initialValue){
		// Only suffixes of at most MAX_LENGTH bytes are indexed. With length 100 and MAX_LENGTH
		// 90, indexing starts at position 10.
		int min=Math.max(initialValue.length()-MAX_LENGTH,0);
		//We add substring to the dictionary to have a non linear look up, if a pattern has less than MAX_LENGTH characters we look for it

		for (int i=min;i<initialValue.length();i++){
			ByteString stringToPut=initialValue.subString(i,initialValue.length());
			// This excludes the suffix of exactly MAX_LENGTH bytes, so indexed patterns are at
			// most 89 bytes long.
			if((stringToPut.length()>0)&&(stringToPut.length()<MAX_LENGTH))
				dictionnary.put(stringToPut, i);
		}
	}



}
