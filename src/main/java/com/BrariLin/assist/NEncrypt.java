/*
 * Turns text into a letter code and parses such code back. encode multiplies each code point by a
 * random 1 to 12, writes the product's digits as requiredKey letters, then the marker
 * additionalKey[0] and a multiplier letter, with additionalKey's last letter between code points.
 * decode splits on those two letters, rebuilds the digits, divides, and may repeat the character.
 */
package com.BrariLin.assist;

import java.util.Objects;
import java.util.Random;

public class NEncrypt {
	/**
	 * Digit d is written as requiredKey[d].
	 */
	public static String[] requiredKey = {"Q", "M", "W", "C", "G", "O", "P", "E", "X", "A"};
	/**
	 * Index 0 ends a digit run, the last entry separates code points, and entries 1 to 12 name the
	 * multiplier.
	 */
	public static String[] additionalKey = {"D", "C", "A", "G", "M", "H", "B", "Y", "V", "K", "S", "R", "F", "U"};
	public static String[] indexKey = {"N", "A", "E", "F", "P", "K", "Q", "V", "B", "Z"};
	
	public static String encode(String str) {
		Random random = new Random();
		StringBuilder builder = new StringBuilder();
		int count = 0;
		int stringLength;
		// Stepping by charCount keeps a surrogate pair together as one code point.
		for (int i = 0; i < str.length(); i += stringLength) {
			int codePoint = str.codePointAt(i);
			stringLength = Character.charCount(codePoint);
			if (codePoint == -1) {
				count++;
				continue;
			}
			// No separator before the first code point; a pending count is written as indexKey
			// letters just before it.
			if (i > 0) {
				if (count > 0) {
					for (char index : String.valueOf(count).toCharArray()) {
						builder.append(indexKey[Integer.parseInt(String.valueOf(index))]);
					}
					count = 0;
				}
				builder.append(additionalKey[additionalKey.length - 1]);
			}
			// Range 1 to 12 never picks index 0 or 13, so the multiplier letter cannot clash with
			// marker or separator; e.g. 'A' (65) times 3 is 195, written MAO, then D and G.
			int randomNumber = random.nextInt(12) + 1;
			String numberString = String.valueOf(codePoint * randomNumber);
			for (int j = 0; j < numberString.length(); j++) {
				char ch = numberString.charAt(j);
				builder.append(requiredKey[Integer.parseInt(String.valueOf(ch))]);
			}
			builder.append(additionalKey[0]);
			builder.append(additionalKey[randomNumber]);
		}
		if (count > 0) {
			char[] countChars = String.valueOf(count).toCharArray();
			for (char aChar : countChars) {
				builder.append(indexKey[aChar]);
			}
		}
		return builder.toString();
	}
	
	public static String decode(String str) {
		String[] strArr = str.split(additionalKey[additionalKey.length - 1]);
		int requiredKeyLength = requiredKey.length, additionalKeyLength = additionalKey.length,
				indexKeyLength = indexKey.length;
		int oldIndex, newIndex, sum = 0, otherSum;
		String num;
		String other;
		String arr;
		char[] argChars;
		int argCharsLength;
		String otherNum;
		char argChar;
		String prev = "";
		try {
			for (String s : strArr) {
				String[] arr2 = s.split(additionalKey[0]);
				argChars = arr2[0].toCharArray();
				argCharsLength = argChars.length;
				num = "";
				newIndex = 0;
				for (int i = 0; i < argCharsLength; i++) {
					argChar = argChars[i];
					oldIndex = -1;
					for ( ; newIndex < requiredKeyLength; newIndex++) {
						if (Objects.equals(requiredKey[newIndex], String.valueOf(argChar))) {
							oldIndex = newIndex;
							break;
						}
					}
					// Each letter yields 9 minus its requiredKey position, e.g. M gives 8; an
					// unknown letter leaves -1 and appends 10.
					num = num + String.valueOf(9 - oldIndex);
					newIndex = 0;
				}
				arr = arr2[1];
				// Letters after the multiplier letter are indexKey digits of a repeat count.
				if (arr.length() > 1) {
					otherNum = arr.substring(1);
					arr = String.valueOf(arr.charAt(0));
					argChars = otherNum.toCharArray();
					otherNum = "";
					for (char c : argChars) {
						argChar = c;
						int otherKeyOldIndex = -1;
						for (int k = 0; k < indexKeyLength; k++) {
							if (Objects.equals(indexKey[k], String.valueOf(argChar))) {
								otherKeyOldIndex = k;
								break;
							}
						}
						otherNum = otherNum + String.valueOf(otherKeyOldIndex);
					}
					if (!otherNum.equals("")) {
						sum = Integer.parseInt(otherNum);
					} else {
						sum = 0;
					}
				} else {
					sum = 0;
				}
				oldIndex = -1;
				for (int n = 0; n < additionalKeyLength; n++) {
					if (Objects.equals(additionalKey[n], arr)) {
						oldIndex = n;
						break;
					}
				}
				// Divisor is 13 minus the multiplier letter's additionalKey position.
				oldIndex = 13 - oldIndex;
				otherSum = Integer.parseInt(num) / oldIndex;
				other = new String(Character.toChars(otherSum));
				if (sum > 0) {
					// With a count, the character is appended count plus one times.
					for (int m = 0; m <= sum; m++) {
						prev += other;
					}
				} else {
					prev += other;
				}
			}
		} catch (Exception e) {
			// Any failure, such as a segment lacking the marker, returns the whole input
			// unchanged.
			return str;
		}
		return prev;
	}
}
