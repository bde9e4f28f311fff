/*
 * Turns a bit stream into text using three coding modes chosen by the mode that DecodeState
 * reports, and changes mode when a latch bit pattern appears. The modes are: 7-bit blocks read as
 * value pairs; a 5- or 6-bit table of digits, capitals and five symbols; and a 5-, 7- or 8-bit
 * table that adds lowercase letters and more punctuation. decode calls decodeSegment repeatedly.
 * Each call clears the shared result buffer, seeds it with the value left over from the previous
 * call, and runs decodeSegments until a segment finishes the data or the position stops moving.
 * Position, mode and buffer are instance state, so one parser handles one decode at a time.
 */
package barcode.decode;

import barcode.common.BitArray;
import com.google.zxing.FormatException;
import com.google.zxing.l_2;

final class BitStreamParser {

	/**
	 * Character returned with an end code. Callers test isEnd before appending, so it never
	 * reaches the text.
	 */
	private static final char END = '$';

	private final DecodeState state;

	private final BitArray bits;

	private final StringBuilder result;

	BitStreamParser(BitArray bits) {
		this.state = new DecodeState();
		this.result = new StringBuilder();
		this.bits = bits;
	}

	/**
	 * Reads bits most significant first; for example, bits 1,0,1 with bitCount 3 give 4 + 1 = 5.
	 */
	static int extractBits(BitArray bits, int startPos, int bitCount) {
		int val = 0;
		for (int p = 0; p < bitCount; ++p) {
			final boolean bit = bits.get(startPos + p);
			int weight = bitCount - p - 1;
			if (bit) {
				val |= (1 << weight);
			}
		}
		return val;
	}

	int readBits(int startPos, int bitCount) {
		return extractBits(bits, startPos, bitCount);
	}

	/**
	 * The 5-bit code is tried first: 15 ends the data and 5..14 map to '0'..'9', so 01010 (10)
	 * gives '5'. Any other value is read again as 6 bits, where 32..57 map to 'A'..'Z', so 100001
	 * (33) gives 'B', and 58..62 map to the five symbols below.
	 */
	private CharResult decodeNumericChar(final int startPos) {
		int chunk = readBits(startPos, 5);
		if (chunk == 15) {
			return new CharResult(startPos + 5, END);
		}
		if (chunk >= 5 && chunk < 15) {
			char c = (char) ('0' + (chunk - 5));

			return new CharResult(startPos + 5, c);
		}
		chunk = readBits(startPos, 6);
		if (chunk >= 32 && chunk < 58) {
			char c = (char) ('A' + (chunk - 32));
			return new CharResult(startPos + 6, c);
		}

		char c = 0;
		switch (chunk) {
			case 58:
				c = '*';
				break;
			case 59:
				c = ',';
				break;
			case 60:
				c = '-';
				break;
			case 61:
				c = '.';
				break;
			case 62:
				c = '/';
				break;
			default:
				throw new IllegalStateException(
						"Decoding invalid alphanumeric value: " + chunk);
		}
		return new CharResult(startPos + 6, c);
	}

	/**
	 * With seven bits left, the value minus 8 is split into two base-11 digits; for example,
	 * 0110010 is 50, 50 − 8 = 42, which gives 3 and 9, and the next position is start + 7. With
	 * fewer than seven bits left, a 4-bit value v gives (10, 10) when v is 0 and otherwise (v − 1,
	 * 10), for example 0101 gives (4, 10), and the position jumps to the end.
	 */
	private BaseLocalPlayFragment readCountBlock(int startPos)
			throws FormatException {
		int segmentEndPos = startPos + 7;
		if (segmentEndPos > bits.getSize()) {
			int lastSegSize = readBits(startPos, 4);
			if (lastSegSize == 0) {
				return new BaseLocalPlayFragment(bits.getSize(), 10, 10);
			}
			return new BaseLocalPlayFragment(bits.getSize(), lastSegSize - 1, 10);
		}

		// canReadSegment makes sure the 7-bit value is at least 8, so this lies in 0..119 and each
		// quotient and remainder lies in 0..10.
		final int segment = readBits(startPos, 7) - 8;

		final int q1 = segment / 11;
		final int q2 = segment % 11;

		return new BaseLocalPlayFragment(segmentEndPos, q1, q2);
	}

	/**
	 * True only when three bits remain and all three are zero.
	 */
	private boolean checkNumericRun(final int startPos) {
		int endPos = startPos + 3;
		if (endPos > bits.getSize()) {
			return false;
		}

		for (int pos = startPos; pos < endPos; ++pos) {
			if (bits.get(pos)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks for 00100: offsets 0, 1, 3 and 4 must be zero and offset 2 must be one. Offsets past
	 * the end are not checked, so a truncated tail such as 001 still matches, provided at least
	 * one bit remains.
	 */
	private boolean checkAlphaRun(final int startPos) {
		if (startPos + 1 > bits.getSize()) {
			return false;
		}

		for (int offset = 0; offset < 5; ++offset) {
			final int pos = startPos + offset;
			if (pos < bits.getSize()) {
				final boolean nonZeroFound;
				if (offset != 2) {
					nonZeroFound = bits.get(pos);
				} else {
					nonZeroFound = !bits.get(startPos + 2);
				}
				if (nonZeroFound) {
					return false;
				}
			} else {
				break;
			}
		}
		return true;
	}

	/**
	 * Accepts the same codes as decodeNumericChar, including end code 15, and checks length before
	 * each read so that decoding never starts on a code that runs past the end.
	 */
	private boolean isAlphanumericStart(int startPos) {

		if (startPos + 5 > bits.getSize()) {
			return false;
		}
		int firstFive = readBits(startPos, 5);
		if (firstFive >= 5 && firstFive < 16) {
			return true;
		}

		if (startPos + 6 > bits.getSize()) {
			return false;
		}
		int firstSix = readBits(startPos, 6);
		return firstSix >= 16 && firstSix < 63;

	}

	/**
	 * Same role for decodeAlphanumericChar: it accepts 5-bit codes 5..15, 7-bit codes 64..115 and
	 * 8-bit codes 232..252, each only if enough bits remain.
	 */
	private boolean isAlphaSwitchAhead(int startPos) {
		if (startPos + 5 > bits.getSize()) {
			return false;
		}

		int firstFive = readBits(startPos, 5);
		if (firstFive >= 5 && firstFive < 16) {
			return true;
		}

		if (startPos + 7 > bits.getSize()) {
			return false;
		}

		int firstSeven = readBits(startPos, 7);
		if (firstSeven >= 64 && firstSeven < 116) {
			return true;
		}

		if (startPos + 8 > bits.getSize()) {
			return false;
		}

		int firstEight = readBits(startPos, 8);
		return firstEight >= 232 && firstEight < 253;

	}

	private CharResult decodeAlphanumericChar(int startPos)
			throws FormatException {
		int chunk = readBits(startPos, 5);
		if (chunk == 15) { // end
			return new CharResult(startPos + 5, END);
		}
		if (chunk >= 5 && chunk < 15) {
			char c = (char) ('0' + (chunk - 5));
			return new CharResult(startPos + 5, c);
		}

		chunk = readBits(startPos, 7);
		if (chunk >= 64 && chunk < 90) {
			char c = (char) ('A' + (chunk - 64));
			return new CharResult(startPos + 7, c);
		}
		if (chunk >= 90 && chunk < 116) {
			char c = (char) ('a' + (chunk - 90));
			return new CharResult(startPos + 7, c);
		}

		chunk = readBits(startPos, 8);
		char c;
		switch (chunk) {
			case 232:
				c = '!';
				break;
			case 233:
				c = '"';
				break;
			case 234:
				c = '%';
				break;
			case 235:
				c = '&';
				break;
			case 236:
				c = '\'';
				break;
			case 237:
				c = '(';
				break;
			case 238:
				c = ')';
				break;
			case 239:
				c = '*';
				break;
			case 240:
				c = '+';
				break;
			case 241:
				c = ',';
				break;
			case 242:
				c = '-';
				break;
			case 243:
				c = '.';
				break;
			case 244:
				c = '/';
				break;
			case 245:
				c = ':';
				break;
			case 246:
				c = ';';
				break;
			case 247:
				c = '<';
				break;
			case 248:
				c = '=';
				break;
			case 249:
				c = '>';
				break;
			case 250:
				c = '?';
				break;
			case 251:
				c = '_';
				break;
			case 252:
				c = ' ';
				break;
			default:
				throw FormatException.getFormatInstance();
		}
		return new CharResult(startPos + 8, c);
	}

	/**
	 * True when up to four bits from startPos are all zero; bits past the end are not checked.
	 */
	private boolean checkByteRun(final int startPos) {
		if (startPos + 1 > bits.getSize()) {
			return false;
		}

		for (int offset = 0; offset < 4; ++offset) {
			final int pos = startPos + offset;
			if (pos < bits.getSize()) {
				final boolean nonZeroFound;
				nonZeroFound = bits.get(pos);
				if (nonZeroFound) {
					return false;
				}
			} else {
				break;
			}
		}

		return true;
	}

	/**
	 * With seven bits available, the four top bits are nonzero exactly when the 7-bit value is at
	 * least 8, which keeps readCountBlock's subtraction non-negative. A shorter tail needs at
	 * least four bits.
	 */
	private boolean canReadSegment(final int startPos) {
		if (startPos + 7 > bits.getSize()) {
			return startPos + 4 <= bits.getSize();
		}

		for (int offset = startPos; offset < startPos + 3; ++offset) {
			final boolean nonZeroFound = bits.get(offset);
			if (nonZeroFound) {
				return true;
			}
		}

		return bits.get( startPos + 3);
	}

	private OpReporter decodeAlphaSegment() throws FormatException {
		while (isAlphaSwitchAhead(state.getPosition())) {
			CharResult res = decodeAlphanumericChar(state.getPosition());

			state.setPosition(res.getPosition());

			if (res.isEnd()) {
				DecodeResult info = new DecodeResult(state.getPosition(), result.toString());
				return new OpReporter(info, true);
			}
			result.append(res.getChar());
		}

		// After the characters run out, three zero bits switch to numeric mode, and the 00100
		// pattern is skipped and latchToAlpha is called. If neither matches, the position stays
		// put and decodeSegments stops.
		if (checkNumericRun(state.getPosition())) {
			state.skipBits(3);
			state.latchToNumeric();
		} else if (checkAlphaRun(state.getPosition())) {
			if (state.getPosition() + 5 < bits.getSize()) {
				state.skipBits(5); // delatch
			} else {
				// Fewer than six bits remain, so the position moves to the end instead of skipping
				// five.
				state.setPosition(bits.getSize());
			}

			state.latchToAlpha();
		}

		// Not finished. decodeSegments keeps looping only if the position moved.
		return new OpReporter(false);
	}

	private OpReporter decodeNumericSegment() throws FormatException {
		while (canReadSegment(state.getPosition())) {
			BaseLocalPlayFragment seg = readCountBlock(state.getPosition());

			state.setPosition(seg.getNextPosition());

			// the first value ends the data; a second value that is not a terminator is kept as the remaining value
			if (seg.isTerminator()) {
				DecodeResult info;
				if (seg.isLatch()) {
					info = new DecodeResult(state.getPosition(), result.toString());
				} else {
					info = new DecodeResult(state.getPosition(), result.toString(),
							seg.getSecondValue());
				}
				return new OpReporter(info, true);
			}
			result.append(seg.getChar());

			// After a latch value only the first half of the pair has been appended.
			if (seg.isLatch()) {
				DecodeResult info = new DecodeResult(state.getPosition(), result.toString());
				return new OpReporter(info, true);
			}

			result.append(seg.getSecondValue());
		}

		// Four zero bits, or fewer at the end of the stream, switch to alpha mode.
		if (checkByteRun(state.getPosition())) {
			state.latchToAlpha();
			state.skipBits(4);
		}

		return new OpReporter(false);
	}

	private OpReporter decodeKanjiSegment() {
		// Decodes with the 5/6-bit table. Its 00100 latch calls latchToByte, whereas the same
		// pattern in decodeAlphaSegment calls latchToAlpha.
		while (isAlphanumericStart(state.getPosition())) {
			CharResult res = decodeNumericChar(state.getPosition());

			state.setPosition(res.getPosition());

			if (res.isEnd()) {
				DecodeResult info = new DecodeResult(state.getPosition(), result.toString());
				return new OpReporter(info, true);
			}
			result.append(res.getChar());
		}

		if (checkNumericRun(state.getPosition())) {
			state.skipBits(3); // delatch
			state.latchToNumeric();
		} else if (checkAlphaRun(state.getPosition())) {
			if (state.getPosition() + 5 < bits.getSize()) {
				state.skipBits(5); // delatch
			} else {
				state.setPosition(bits.getSize());
			}

			state.latchToByte();
		}
		return new OpReporter(false);
	}

	/**
	 * Runs the segment decoder for the current mode repeatedly, because each decoder only changes
	 * the mode. It returns the last reporter's result, and decodeSegment also handles a null
	 * result.
	 */
	private DecodeResult decodeSegments() throws FormatException {
		
		boolean end = false;
		int tmpPos;
		OpReporter op2 = null;
		do {
			tmpPos = state.getPosition();
			if (state.isKanjiMode()) {
				op2 = decodeKanjiSegment();
				end = op2.isFinished();
			} else if (state.isAlphaMode()) {
				op2 = decodeAlphaSegment();
				end = op2.isFinished();

			} else {
				op2 = decodeNumericSegment();
				end = op2.isFinished();

			}
			// continue only while the position advances and no segment finished the data
			if (tmpPos == state.getPosition() || end) {
				break;
			}
		} while (true);

		return op2.getResult();
	}

	/**
	 * Rebuilds the result from the final position and the whole buffer, which includes the seeded
	 * value, and keeps the value that remains after the segments only when there is one.
	 */
	DecodeResult decodeSegment(int segmStartPos, String value)
			throws FormatException {

		result.setLength(0);

		if (value != null) {
			result.append(value);
		}

		state.setPosition(segmStartPos);

		DecodeResult res = decodeSegments();

		if (res == null || !res.hasValue()) {
			res = new DecodeResult(state.getPosition(), result.toString());
		} else {
			res = new DecodeResult(state.getPosition(), result.toString(),
					res.getValue());
		}

		return res;
	}

	String decode(StringBuilder buff, int startPos)
			throws FormatException, l_2 {

		String value = null;
		int nextPos = startPos;

		while (true) {

			DecodeResult res = decodeSegment(nextPos, value);

			// Only a non-null lookup is appended to buff.
			String type = CharacterSets.lookup(res.getSegmentType());

			if (type != null) {
				buff.append(type);
			}
			// The value left over is carried as text into the next decodeSegment call, which puts
			// it at the start of the result.
			value = (res.hasValue() ? String.valueOf(res.getValue()) : null);
			// The loop ends once a pass leaves the position unchanged.
			if (nextPos == res.getPosition()) {
				break;
			}
			nextPos = res.getPosition();
		}

		return buff.toString();
	}

}
