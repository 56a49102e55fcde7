/*
 * Loads five packed archives, numbered 0 to 4, from the classpath and caches their chunks. Each
 * archive begins with a chunk count and an offset table, read by readHeader; loadChunk and
 * getChunk then read chunks forward through one stream per archive, reopening it when a chunk lies
 * behind the current position. loadNext drives loading step by step: archive 0 is parsed into
 * codeLengths, sharedData and entries, from which createWidget builds widgets, and archive 1 into
 * bitmaps of image ids. initQueue and mergeQueue turn those bitmaps into loadQueue, which
 * advanceLoad walks to decode images as archive 3 chunks arrive.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Resources
{
	/**
	 * The index into this array is the datatype argument taken by every loader below, so the order
	 * fixes which archive is number 0 to 4.
	 */
	private static final String[] resourcePaths =
	{
		"/ani.res"
		, "/need.res"
		, "/snd.res"
		, "/gfx.res"
		, "/txt.res"
	};

	/**
	 * Byte offset each open stream has reached from the start of its file; openStream resets it to
	 * 0 and loadChunk uses it to decide between skipping forward and reopening.
	 */
	private static int[] streamPositions = new int[5];
	/**
	 * Bytes of each loaded chunk per archive, allocated by loadChunk with one slot per entry of
	 * chunkOffsets.
	 */
	private static byte[][][] cachedChunks = new byte[5][][];
	/**
	 * Absolute file offset of each chunk, filled by readHeader; null until the header is read, and
	 * cleared again after loadChunk reads a whole archive.
	 */
	private static int[][] chunkOffsets = new int[5][];
	public static InputStream[] streams = new InputStream[5];
	/**
	 * Next chunk index loadNext will load for each archive; hasMore compares it with limits.
	 */
	public static int[] loadIndices = new int[5];

	/**
	 * Number of chunks loadNext walks in each archive; archives 0 and 1 are read in a single call
	 * that sets the index straight to this value.
	 */
	public static int[] limits=
	{
		78			//ani.res
		,1			//need.res
		,18			//snd.res
		,90			//gfx.res
		,1976 + 167	//txt.res
	};

	/**
	 * Chunks loaded per loadNext call; only the entries for archives 2, 3 and 4 are read.
	 */
	public static int[] batchSizes =
	{
		78,2,2,5,10
	};

	/**
	 * Fifty rows read by loadNext(1). A full row holds bitmapRowBytes bytes where bit b of byte i
	 * marks image id i*8+b; a one-element row instead holds a word whose low byte names another
	 * row to use.
	 */
	public static short[][] bitmaps;
	/**
	 * 12 bytes of 8 bits give room for 96 image id bits per row.
	 */
	public static short bitmapRowBytes = 12;
	/**
	 * Slot 0 holds the count and slots 1 to count hold the queued image ids, so 91 slots fit a
	 * count plus 90 ids.
	 */
	public static final short[] loadQueue = new short[91];
	/**
	 * Next loadQueue slot advanceLoad will handle; initQueue sets it back to 1.
	 */
	public static int queuePos;
	public static Image[] images = new Image[92];
	/**
	 * Pixel arrays, kept only for images loaded with changeColors and dropped with their image in
	 * unloadUnused.
	 */
	public static int[][] imageAux = new int[90][];
	/**
	 * Per-image frame records from splitChunks, read by getPosX and getPosY.
	 */
	public static byte[][][] spriteData = new byte[90][][];
	/**
	 * Indexed by sequence, then state; each state holds its three header values followed by its
	 * expanded records.
	 */
	public static short[][][] entries;
	public static short[] sharedData;
	/**
	 * Number of values a record occupies, including its first, indexed by the record type in the
	 * high nibble of that first value.
	 */
	public static short[] codeLengths;
	/**
	 * 96-bit set filled by setFlag from the 10-bit field of each type 1 record.
	 */
	public static int[] bitFlags = new int[3];

	public Resources()
	{
	}

	/**
	 * Resets the position to 0 even when the open fails and the slot is left null.
	 */
	public static final void openStream(int idx)
	{
		try
		{
			streams[idx] = Resources.class.getResourceAsStream(resourcePaths[idx]);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		streamPositions[idx] = 0;
	}

	/**
	 * Nulling the slot is what lets getChunk tell that it must open the stream; the position is
	 * reset only by the next openStream.
	 */
	public static final void closeStream(int idx)
	{
		try
		{
			if (streams[idx] != null)
			{
				streams[idx].close();
				streams[idx] = null;
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * A cached chunk is returned without any reading. Otherwise the stream is opened only if none
	 * is open, the header is read once, and a stream opened here is closed again afterwards; the
	 * bytes stay cached for later calls.
	 */
	public static final byte[] getChunk(byte datatype, int index)
	{
		if (cachedChunks[datatype] != null && cachedChunks[datatype][index] != null)
			return cachedChunks[datatype][index];
		boolean stream_opened = false;
		if (streams[datatype] == null)
		{
			openStream(datatype);
			stream_opened = true;
		}
		if (chunkOffsets[datatype] == null)
			readHeader(datatype);

		loadChunk(datatype, index);

		if (stream_opened)
			closeStream(datatype);

		return cachedChunks[datatype][index];
	}

	/**
	 * Returns the index after this step. For archives 2 to 4 the loop leaves the index one past
	 * the last chunk loaded, the decrement and the final increment cancel, and e.g. index 0 with
	 * batch 5 loads chunks 0 to 4 and returns 5. Archives 0 and 1 return limit + 1, e.g. 79 for
	 * archive 0.
	 */
	public static final int loadNext(byte datatype)
	{
		switch (datatype)
		{
			case 0:
				try
				{
					// The first byte is the number of record types; the lengths that follow are
					// packed two per byte, high nibble first, so byte 0x53 gives lengths 5 and 3.
					int ctrl_types = streams[0].read();
					codeLengths = new short[ctrl_types];
					int current_byte = 0;
					for (int i = 0; i < ctrl_types; i++)
					{
						if ((i & 1) == 0)
							current_byte = streams[0].read();
						codeLengths[i] = (short)(current_byte >> ((i & 1) == 0 ? 4 : 0) & 0xf);
					}

					// Scratch space for one state's expanded records, reused for every state; only
					// the first expandedLen values are copied out.
					short[] entry_tmp = new short[2000];
					// 16-bit little-endian count of shared records.
					int num_entries = streams[0].read() & 0xff;
					num_entries |= (streams[0].read() & 0xff) << 8;
					if (num_entries > 0)
					{
						int sharedPos = 0;
						int sh_len = 0;
						short tmp_entries[][] = new short[num_entries][];
						for (int j = 0; j < num_entries; j++)
						{
							short first = (short)streams[0].read();
							// A record's type is the high nibble of its first byte, and
							// codeLengths gives how many bytes it spans.
							int ctype = first >> 4 & 0xf;
							tmp_entries[j] = new short[codeLengths[ctype]];
							sh_len += tmp_entries[j].length;
							tmp_entries[j][0] = first;
							for (int k = 1; k < tmp_entries[j].length; k++)
								tmp_entries[j][k] = (short)streams[0].read();

							switch (ctype)
							{
								default:
									break;

								// Type 1 records register the 10-bit field read from bit 24 in
								// bitFlags.
								case 1:
									short value = (short)BitReader.readBitsFromShorts(10, tmp_entries[j], 24);
									setFlag(value);
									break;
							}
						}

						// All shared records are packed back to back. createWidget finds record k
						// by walking codeLengths from the start, so this order must be kept.
						sharedData = new short[sh_len];
						for (int j = 0; j < num_entries; j++)
						{
							System.arraycopy(tmp_entries[j], 0, sharedData, sharedPos, tmp_entries[j].length);
							sharedPos += tmp_entries[j].length;
						}

					}
					// One byte gives the number of sequences, and each sequence then gives one
					// byte with its number of states.
					num_entries = streams[0].read();
					entries = new short[num_entries][][];
					int num_states = 0;
					for (int i = 0; i < num_entries; i++)
					{
						num_states = streams[0].read();
						entries[i] = new short[num_states][];
						entries[i][0] = sharedData;
						for (int j = 0; j < num_states; j++)
						{
							// Three header values. The last is the number of records that follow,
							// and it is what getRecordCount returns.
							short header[] = new short[3];
							for (int k = 0; k < header.length; k++)
								header[k] = (short)streams[0].read();

							// This counts records, not values: a reference record expands to three
							// values, any other record to its codeLengths entry.
							short entry_len = header[header.length - 1];
							int expandedLen = 0;
							for (int k = 0; k < entry_len; k++)
							{
								entry_tmp[expandedLen++] = (short)streams[0].read();
								// Bit 7 marks a reference record: two more bytes follow, which
								// createWidget reads as the low byte of a sharedData index and a
								// state override.
								if ((entry_tmp[expandedLen - 1] & 0x80) != 0)
								{
									entry_tmp[expandedLen++] = (short)streams[0].read();
									entry_tmp[expandedLen++] = (short)streams[0].read();
								}
								else
								{
									int ctype = entry_tmp[expandedLen - 1] >> 4 & 0xf;
									int start = expandedLen - 1;
									for (int l = 0; l < codeLengths[ctype] - 1; l++)
										entry_tmp[expandedLen++] = (short)streams[0].read();

									switch (ctype)
									{
										default:
											break;

										case 1:
											// start*8 moves the field past the start values ahead
											// of this record, matching offset 24 in the shared
											// pass; a record starting at value 3 is read from bit
											// 48.
											int flag = (short)BitReader.readBitsFromShorts(10, entry_tmp, (start * 8) + 24);
											setFlag(flag);
											break;
									}
								}
							}

							// Header first, so createWidget finds the first record at position 3.
							entries[i][j] = new short[header.length + expandedLen];
							System.arraycopy(header, 0, entries[i][j], 0, header.length);
							System.arraycopy(entry_tmp, 0, entries[i][j], header.length, expandedLen);
						}

					}
					// The whole archive is parsed in this one call, so its index jumps to the
					// limit.
					loadIndices[0] = limits[0];
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				break;

			case 1:
			{
				try
				{
					// Row 0 is read raw. Rows 1 to 49 each start with a little-endian word: zero
					// means a full 12-byte row follows, and any other word is kept as a
					// one-element row.
					bitmaps = new short[50][];
					bitmaps[0] = new short[bitmapRowBytes];
					for (int i = 0; i < bitmapRowBytes; i++)
						bitmaps[0][i] = (short)streams[1].read();

					for (int i = 0; i < 49; i++)
					{
						int b1 = streams[1].read();
						int b2 = streams[1].read();
						int w = b1 | b2 << 8;
						if (w == 0)
						{
							bitmaps[i + 1] = new short[bitmapRowBytes];
							for (int j = 0; j < bitmapRowBytes; j++) {

								bitmaps[i + 1][j] = (short)streams[1].read();
							}

						}
						else
						{
							bitmaps[i + 1] = new short[1];
							bitmaps[i + 1][0] = (short)w;
						}
					}

					// initQueue(-1) builds the queue from row 0 and mergeQueue(2) adds row 3,
					// since both add one to their stage id.
					initQueue(-1);
					mergeQueue(2);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				loadIndices[1] = limits[1];
			}
			break;

			case 2:
			{
				if (chunkOffsets[2] == null)
					readHeader(2);
				for (int i = 0; i < batchSizes[2] && hasMore(2); i++)
				{
					loadChunk((byte)2, loadIndices[2]);
					loadIndices[2] += 1;
				}

				// Steps back to the last chunk loaded; after the sound setup runs, that chunk's
				// cached bytes are released.
				loadIndices[2] -= 1;
				MidiPlayer.initVolumeLevels();
				MidiPlayer.loadSounds();
				cachedChunks[2][loadIndices[2]] = null;
			}
			break;

			case 3:
			{
				if (chunkOffsets[3] == null)
					readHeader(3);

				for (int i = 0; i < batchSizes[3] && hasMore(3); i++)
				{
					loadChunk((byte)3, loadIndices[3]);
					// When the chunk just read is the next queued image it is decoded at once;
					// loadImage gets those bytes from the cache through getChunk, so the stream is
					// not read again.
					if (loadQueue[queuePos] == loadIndices[3]) {
						advanceLoad();
					}
					loadIndices[3] += 1;
				}

				loadIndices[3] -= 1;
			}
			break;

			case 4:
			{

				if (chunkOffsets[4] == null)
				{
					readHeader(4);
				}
				for (int i = 0; i < batchSizes[4] && hasMore(4); i++)
				{
					loadChunk((byte)4, loadIndices[4]);
					loadIndices[4] += 1;
				}
				loadIndices[4] -= 1;
			}
			break;

			default:
			break;
		}
		return ++loadIndices[datatype];
	}

	public static final boolean hasMore(int datatype)
	{
		// True while the next index is still below the archive's chunk limit.
		if (loadIndices[datatype] < limits[datatype])
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static final int getLimit(int datatype)
	{
		
		return limits[datatype];
	}

	/**
	 * Low half of a packed sprite id, e.g. 40 from 196648.
	 */
	public static final int lowWord(int value)
	{
		return value & 0xffff;
	}

	/**
	 * High half of a packed sprite id; createWidget stores frame + 1 there, so 196648 gives 3.
	 */
	public static final int highWord(int value)
	{
		return value >> 16 & 0xffff;
	}

	/**
	 * Maps record type codes to slots 0 to 7; code 3 and every unlisted code give 0, so 14 gives 5
	 * and 2 gives 0.
	 */
	public static final int mapType(int type)
	{
		switch (type)
		{
			default:
				return 0;

			case 3:
				return 0;

			case 1:
				return 1;

			case 11:
				return 2;

			case 9:
				return 3;

			case 12:
				return 4;

			case 4:
				return 6;

			case 14:
				return 5;

			case 6:
				return 7;
		}
	}

	/**
	 * Word value >> 5, bit value & 31: 37 sets bit 5 of bitFlags[1]. Values must be below 96,
	 * since there are three words.
	 */
	public static final void setFlag(int value)
	{
		bitFlags[value >> 5] |= 1 << (value & 0x1f);
	}

	public static final byte[] getAuxChunk(int index)
	{
		// Chunk of archive 4, cached after the first read.
		return getChunk((byte)4, index);
	}

	public static final int getSequenceCount(int seq)
	{
		return entries[seq].length;
	}

	public static final int getRecordCount(int seq, int entry)
	{
		// The third header value, the state's record count; a null state counts as 0.
		if (entries[seq][entry] == null)
			return 0;
		else
			return entries[seq][entry][2];
	}

	/**
	 * Builds a widget from record recordIndex of state entry of sequence seq. Records start after
	 * the three header values. A record with bit 7 set is a three-value reference into sharedData;
	 * any other record is codeLengths of its high nibble long.
	 */
	public static final Widget createWidget(int seq, int entry, int recordIndex)
	{
	
		// -1 means no override; only a reference record sets one.
		short sprite_state = -1;

		// Records vary in length, so record recordIndex is found by walking from the first record
		// at 3: a reference adds 3, anything else its codeLengths entry. A reference followed by a
		// 5-value record puts record 2 at 3 + 3 + 5 = 11.
		int pos = 3;
		for (int i = 0; i < recordIndex; i++)
		{
			if ((entries[seq][entry][pos] & 0x80) != 0)
			{
				pos += 3;
			}
			else
			{
	
				int ctype = entries[seq][entry][pos] >> 4;
				pos += codeLengths[ctype];
			}
		}

		short sprite_data[] = null;
		int recordType = 0;
		if ((entries[seq][entry][pos] & 0x80) != 0)
		{
			// Clearing bit 7 leaves the high byte of the sharedData index; the next value is the
			// low byte, so 0x81 then 0x05 gives index 261.
			int state = entries[seq][entry][pos++] & 0xffffff7f;
			int sharedIndex = state << 8 | entries[seq][entry][pos] & 0xff;
			int sharedPos = 0;
			// Shared records also vary in length, so the walk starts from the beginning for every
			// lookup.
			for (int skipped = 0; skipped < sharedIndex; skipped++)
			{
				int ctype = sharedData[sharedPos] >> 4;
				sharedPos += codeLengths[ctype];
			}

			recordType = sharedData[sharedPos] >> 4;
			sprite_data = new short[codeLengths[recordType]];
			System.arraycopy(sharedData, sharedPos, sprite_data, 0, sprite_data.length);
			// pos points at the second value here, so pos + 1 is the third: the state override.
			state = entries[seq][entry][pos + 1];
			sprite_state = (short)state;
		}
		else
		{
			recordType = entries[seq][entry][pos] >> 4;
			sprite_data = new short[codeLengths[recordType]];
			System.arraycopy(entries[seq][entry], pos, sprite_data, 0, sprite_data.length);
		}
		// The first 4-bit field selects the widget class, the next two fields are the position and
		// the last field is the default state.
		int data[] = decodeFields(sprite_data, recordType);
		Widget w = null;
		int posX = data[1];
		int posY = data[2];
		int initialState = data[data.length - 1];
		if (sprite_state != -1)
			initialState = sprite_state;
		switch (data[0])
		{
			default:
				break;

			case 3:
				w = new TextItem((short)posX, (short)posY, (short)data[3], (short)data[4], -1, (byte)data[5], (byte)data[6], (byte)initialState);
				break;

			case 2:
				// The colour passed is the fixed value 0xff00ff.
				w = new GradientBox((short)posX, (short)posY, (short)data[3], (short)data[4], 0xff00ff);
				break;

			case 1:
			{
				int spriteid = data[3];
				byte frame = (byte)data[4];
				// A negative byte leaves the high half zero. Otherwise frame+1 goes in the high 16
				// bits, so data[3]=40 and frame=2 give 40 | 3<<16 = 196648.
				if (frame >= 0)
					spriteid |= (frame + 1) << 16;
				byte opacity = (byte)data[5];
				w = new SpriteImage((short)posX, (short)posY, spriteid, opacity, (byte)initialState);
			}
			break;

			case 0:
			{
				int spriteid = data[3];
				byte frame = (byte)data[4];
				if (frame >= 0)
					spriteid |= (frame + 1) << 16;

				w = new SpriteImage((short)posX, (short)posY, spriteid, (byte)initialState);
			}
			break;

			case 5:
				// Fields 6 and 5 are passed in that order.
				w = new SpriteItem((short)data[1], (short)data[2], (short)data[3], (short)data[4], -1, (byte)data[6], (byte)data[5], (byte)initialState, (byte)data[7], false);
				break;

			case 4:
			{
				int spriteid = data[3];
				byte frame = (byte)data[4];
				if (frame >= 0)
					spriteid |= (frame + 1) << 16;
				w = new SpriteItem((short)data[1], (short)data[2], spriteid, (byte)initialState);
			}
			break;
		}
		// The state, default or overridden, also becomes the layer, and the widget starts marked
		// dirty.
		w.layer = (byte)initialState;
		w.dirty = true;
		return w;
	}

	public static final void readFully(InputStream is, byte data[])
	{
		try
		{
			int loaded_bytes;
			// read may return fewer bytes than asked, so it repeats until the array is full.
			for (int offset = 0; offset < data.length; offset += loaded_bytes)
				loaded_bytes = is.read(data, offset, data.length - offset);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static final void readHeader(int datatype)
	{
		try
		{
			// 16-bit little-endian chunk count, followed by four bytes per chunk.
			int chunks = streams[datatype].read() & 0xff;
			chunks += (streams[datatype].read() & 0xff) << 8;
			chunkOffsets[datatype] = new int[chunks];
			byte offsetBytes[] = new byte[4 * chunks];
			readFully(streams[datatype], offsetBytes);
			// Stored offsets count from the end of the table, which lies 2 + 4*chunks bytes into
			// the file; with 3 chunks a stored 0 becomes 14. Chunk i spans offsets i to i+1, so
			// the last offset only marks an end.
			int pos = 2 + (4 * chunks);
			for (int i = 0; i < chunks; i++)
				chunkOffsets[datatype][i] = pos + BitReader.readInt(offsetBytes, i * 4, false);

			// The stream now sits just past the table.
			streamPositions[datatype] = pos;
		}
		catch (Exception ex) { }
	}

	public static final void loadChunk(byte datatype, int chunk)
	{
		if (cachedChunks[datatype] == null)
			cachedChunks[datatype] = new byte[chunkOffsets[datatype].length][];

		boolean loadAll = false;
		// -1 reads every chunk in order and then clears chunkOffsets.
		if (chunk == -1)
		{
			loadAll = true;
			chunk = 0;
		}
		do
		{
			cachedChunks[datatype][chunk] = new byte[chunkOffsets[datatype][chunk + 1] - chunkOffsets[datatype][chunk]];
			// A stream only moves forward, so a chunk behind the current position needs a reopen
			// from offset 0.
			if (streamPositions[datatype] > chunkOffsets[datatype][chunk])
			{
				closeStream(datatype);
				openStream(datatype);
			}
			try
			{
				// skip may stop short (at the end of a buffer), so it repeats until the gap is covered.
				for (long gap = chunkOffsets[datatype][chunk] - streamPositions[datatype], n; gap > 0 && (n = streams[datatype].skip(gap)) > 0; )
					gap -= n;
				readFully(streams[datatype], cachedChunks[datatype][chunk]);
			}
			catch (IOException ex) { }
			// Chunks are read whole, so the stream now sits at the next chunk's start.
			streamPositions[datatype] = chunkOffsets[datatype][chunk + 1];
			chunk++;
		}
		while (chunk < cachedChunks[datatype].length && loadAll);
		if (loadAll)
			chunkOffsets[datatype] = null;
	}

	/**
	 * Splits a record into fields by type. Every layout starts with a 4-bit kind and two 10-bit
	 * position fields and ends with a 6-bit state; types 0, 2 and 4 fill 48 bits, types 1 and 3
	 * fill 56 and type 5 fills 64. Any other type returns null.
	 */
	public static final int[] decodeFields(short data[], int type)
	{
		int fields[] = null;
		switch (type)
		{
			default:
				break;

			case 0:
				fields = new int[6];
				fields[0] = BitReader.readBitsFromShorts(4, data, 0);
				fields[1] = BitReader.readBitsFromShorts(10, data, 4);
				fields[2] = BitReader.readBitsFromShorts(10, data, 14);
				fields[3] = BitReader.readBitsFromShorts(10, data, 24);
				fields[4] = BitReader.readBitsFromShorts(8, data, 34);
				fields[5] = BitReader.readBitsFromShorts(6, data, 42);
				break;

			case 1:
				fields = new int[7];
				fields[0] = BitReader.readBitsFromShorts(4, data, 0);
				fields[1] = BitReader.readBitsFromShorts(10, data, 4);
				fields[2] = BitReader.readBitsFromShorts(10, data, 14);
				fields[3] = BitReader.readBitsFromShorts(10, data, 24);
				fields[4] = BitReader.readBitsFromShorts(8, data, 34);
				fields[5] = BitReader.readBitsFromShorts(8, data, 42);
				fields[6] = BitReader.readBitsFromShorts(6, data, 50);
				break;

			case 2:
				fields = new int[6];
				fields[0] = BitReader.readBitsFromShorts(4, data, 0);
				fields[1] = BitReader.readBitsFromShorts(10, data, 4);
				fields[2] = BitReader.readBitsFromShorts(10, data, 14);
				fields[3] = BitReader.readBitsFromShorts(9, data, 24);
				fields[4] = BitReader.readBitsFromShorts(9, data, 33);
				fields[5] = BitReader.readBitsFromShorts(6, data, 42);
				break;

			case 3:
				fields = new int[8];
				fields[0] = BitReader.readBitsFromShorts(4, data, 0);
				fields[1] = BitReader.readBitsFromShorts(10, data, 4);
				fields[2] = BitReader.readBitsFromShorts(10, data, 14);
				fields[3] = BitReader.readBitsFromShorts(9, data, 24);
				fields[4] = BitReader.readBitsFromShorts(9, data, 33);
				fields[5] = BitReader.readBitsFromShorts(5, data, 42);
				fields[6] = BitReader.readBitsFromShorts(3, data, 47);
				fields[7] = BitReader.readBitsFromShorts(6, data, 50);
				break;

			case 4:
				fields = new int[6];
				fields[0] = BitReader.readBitsFromShorts(4, data, 0);
				fields[1] = BitReader.readBitsFromShorts(10, data, 4);
				fields[2] = BitReader.readBitsFromShorts(10, data, 14);
				fields[3] = BitReader.readBitsFromShorts(10, data, 24);
				fields[4] = BitReader.readBitsFromShorts(8, data, 34);
				fields[5] = BitReader.readBitsFromShorts(6, data, 42);
				break;

			case 5:
				fields = new int[9];
				fields[0] = BitReader.readBitsFromShorts(4, data, 0);
				fields[1] = BitReader.readBitsFromShorts(10, data, 4);
				fields[2] = BitReader.readBitsFromShorts(10, data, 14);
				fields[3] = BitReader.readBitsFromShorts(9, data, 24);
				fields[4] = BitReader.readBitsFromShorts(9, data, 33);
				fields[5] = BitReader.readBitsFromShorts(4, data, 42);
				fields[6] = BitReader.readBitsFromShorts(4, data, 46);
				fields[7] = BitReader.readBitsFromShorts(8, data, 50);
				fields[8] = BitReader.readBitsFromShorts(6, data, 58);
				break;
		}
		return fields;
	}

	/**
	 * Decodes image imageId from chunk imageId of archive 3. Without changeColors, the decoder
	 * buffer goes to the font whose FONT_IMAGE_IDS entry equals imageId.
	 */
	public static final void loadImage(int imageId, boolean changeColors)
	{
		byte buffer[] = null;
		byte clut[];
		if (changeColors)
		{
			// Recoloured images keep their pixel array and skip the font and frame handling of the
			// other path.
			images[imageId] = ImageFactory.createImage(getChunk((byte)3, imageId), 0, 8, true, null);
			imageAux[imageId] = ImageFactory.getPixels();
		}
		else
		{
			switch (imageId)
			{
				default:
					images[imageId] = ImageFactory.createImage(getChunk((byte)3, imageId), 0, 0, false, null);
					buffer = ImageFactory.getFontTable();
					break;

				case 1:
					images[imageId] = ImageFactory.createImage(getChunk((byte)3, imageId), 0, 0, false, null);
					buffer = ImageFactory.getFontTable();
					// two recoloured copies of this image for fonts 9 and 10
					clut = new byte[3];
					clut[0] = (byte)17;
					clut[1] = (byte)-78;
					clut[2] = (byte)1;
					images[FontMetrics.FONT_IMAGE_IDS[9]] = ImageFactory.createImage(getChunk((byte)3, imageId), 0, 0, false, clut);
					FontMetrics.loadFont(buffer, 0, 9);
					clut = new byte[3];
					clut[0] = (byte)-17;
					clut[1] = (byte)0;
					clut[2] = (byte)0;
					images[FontMetrics.FONT_IMAGE_IDS[10]] = ImageFactory.createImage(getChunk((byte)3, imageId), 0, 0, false, clut);
					FontMetrics.loadFont(buffer, 0, 10);
					break;
			}
		}
		byte frameData[];
		// A frame table, when the decoder produced one, is split into per-frame records.
		if ((frameData = ImageFactory.getFrameTable()) != null)
			spriteData[imageId] = splitChunks(frameData);
		
		if (buffer != null)
		{
			// Finds the font that uses this image; if none does, typeFont ends at 11.
			int typeFont = 0;
			for (typeFont=0; typeFont < 11; typeFont++)
			{
				if (imageId == FontMetrics.FONT_IMAGE_IDS[typeFont])
				    break;
			}
			FontMetrics.loadFont(buffer, 0, typeFont);
		}
		
		// Runs last, after the font and frame tables have been taken from the factory.
		ImageFactory.releaseBuffer();
	}

	public static final byte[][] splitChunks(byte chunk[])
	{
		int pos = 0;
		// The first byte is the record count; each record is 4 bytes plus 8 per unit of its own
		// first byte, so a first byte of 2 makes it 20 bytes long.
		byte result[][] = new byte[chunk[pos++]][];
		for (int i = 0; i < result.length; i++)
		{
			int entry_len = 4 + (8 * chunk[pos]);
			result[i] = new byte[entry_len];
			for (int j = pos; j < pos + entry_len; j++)
				result[i][j - pos] = chunk[j];

			pos += entry_len;
		}

		return result;
	}

	public static final int getPosX(int imageId, int offset)
	{
		// 12-bit value from byte 1 and the high nibble of byte 2; bytes 0x12, 0x34, 0x56 give
		// 0x123 = 291.
		return ((spriteData[imageId][offset][1] & 0xff) << 4) 
				| ((spriteData[imageId][offset][2] & 0xf0) >> 4);
	}

	public static final int getPosY(int imageId, int offset)
	{
		// 12-bit value from the low nibble of byte 2 and byte 3; the same bytes give 0x456 = 1110.
		return ((spriteData[imageId][offset][2] & 0xf) << 8) 
				| (spriteData[imageId][offset][3] & 0xff);
	}

	public static final boolean advanceLoad()
	{
		// False once every queued slot has been passed; otherwise the image is decoded only if it
		// is not already loaded, and the position moves on either way.
		if (queuePos > loadQueue[0])
		{
			return false;
		}
		if (images[loadQueue[queuePos]] == null)
			loadImage(loadQueue[queuePos], false);
		queuePos++;
		return true;
	}

	public static final boolean loadMore(int imageCount)
	{
		boolean loaded = false;
		// Advances at most imageCount times and reports whether any step was taken, so a count of
		// 0 gives false.
		while (--imageCount >= 0)
		{
			if (!advanceLoad())
			{
				return loaded;
			}
			loaded = true;
		}
		return loaded;
	}

	public static final int mergeQueue(int stageId)
	{
		// Adds the image ids set in row stageId + 1 that are not already queued, keeping ascending
		// order, and returns how many were added. Larger entries shift right one slot through
		// nextImageId; inserting 7 into 2, 5, 9 gives 2, 5, 7, 9 with count 4.
		stageId++;
		short newCount;
		if (bitmaps[stageId].length > 1)
		{
			newCount = loadQueue[0];
			for (short i = 0; i < bitmapRowBytes; i++)
			{
				for (short b = 0; b < 8; b++)
				{
					if ((bitmaps[stageId][i] & 1 << b) == 0)
					{
						continue;
					}
					short imageId = (short)((i * 8) + b);
					int insertIndex = 0;
					int p = 1;
					short nextImageId = -1;
					for (; p <= newCount; p++)
					{
						if (loadQueue[p] == imageId)
						{
							break;
						}
						if (loadQueue[p] < imageId)
						{
							insertIndex = p;
							continue;
						}
						if (nextImageId == -1)
						{
							nextImageId = loadQueue[p + 1];
							loadQueue[p + 1] = loadQueue[p];
							continue;
						}
						short temp = loadQueue[p + 1];
						loadQueue[p + 1] = nextImageId;
						nextImageId = temp;
					}

					if (p != newCount + 1)
					{
						continue;
					}
					loadQueue[insertIndex + 1] = imageId;
					newCount++;
				}

			}

		}
		else
		{
			newCount = loadQueue[0];
			// A one-element row stands for the row named by the low byte of its word.
			int bitmapIdx = bitmaps[stageId][0] & 0xff;
			for (short i = 0; i < bitmapRowBytes; i++)
			{
				for (short b = 0; b < 8; b++)
				{
					if ((bitmaps[bitmapIdx][i] & 1 << b) == 0)
					{
						continue;
					}
					short imageId = (short)((i * 8) + b);
					int insertIndex = 0;
					int p = 1;
					short nextImageId = -1;
					for (; p <= newCount; p++)
					{
						if (loadQueue[p] == imageId)
						{
							break;
						}
						if (loadQueue[p] < imageId)
						{
							insertIndex = p;
							continue;
						}
						if (nextImageId == -1)
						{
							nextImageId = loadQueue[p + 1];
							loadQueue[p + 1] = loadQueue[p];
							continue;
						}
						short temp = loadQueue[p + 1];
						loadQueue[p + 1] = nextImageId;
						nextImageId = temp;
					}

					if (p != newCount + 1)
					{
						continue;
					}
					loadQueue[insertIndex + 1] = imageId;
					newCount++;
				}

			}

		}
		// The count is written only now, so the scans above use their own running count.
		short oldCount = loadQueue[0];
		loadQueue[0] = newCount;
		return newCount - oldCount;
	}

	public static final int initQueue(int stageId)
	{
		// Rebuilds the queue from row stageId + 1, so -1 means row 0, and rewinds queuePos.
		stageId++;
		short imageCount;
		if (bitmaps[stageId].length > 1)
		{
			imageCount = 0;
			for (short i = 0; i < bitmapRowBytes; i++)
			{
				for (short b = 0; b < 8; b++)
				{
					if ((bitmaps[stageId][i] & 1 << b) == 0)
					{
						continue;
					}
					
					// Ids past the 90th are still counted but not stored, keeping writes inside
					// the 91 slots.
					if (++imageCount <= 90)
					{
						loadQueue[imageCount] = (short)((i * 8) + b);
					}
					
				}

			}

		}
		else
		{
			imageCount = 0;
			int bitmapIdx = bitmaps[stageId][0] & 0xff;
			for (short i = 0; i < bitmapRowBytes; i++)
			{
				for (short b = 0; b < 8; b++)
				{
					if ((bitmaps[bitmapIdx][i] & 1 << b) == 0)
					{
						continue;
					}
					
					loadQueue[++imageCount] = (short)((i * 8) + b);
				}

			}

		}
		loadQueue[0] = imageCount;
		queuePos = 1;
		
		// image ids from 63 upwards are shifted down by one
		for (short i = 1; i < loadQueue.length; i++)
			if (loadQueue[i] >= 63)
				loadQueue[i]--;
		
		return imageCount;
	}

	public static final boolean needsLoad(int stageId)
	{
		// Replaces the queue with this stage's images and reports whether any is missing.
		initQueue(stageId);
		boolean missing = false;
		for (int j = 1; j <= loadQueue[0]; j++)
		{
			if (images[loadQueue[j]] == null)
			{
				missing = true;
				break;
			}
		}

		if (!missing)
			unloadUnused(stageId);

		return missing;
	}

	public static final void unloadUnused(int stageId)
	{
		// Row 0 plus this stage's row is the set to keep; images with ids 0 to 89 outside it are
		// dropped along with their pixel arrays.
		initQueue(-1);
		mergeQueue(stageId);
		boolean need_list[] = new boolean[91];
		for (int i = 1; i <= loadQueue[0]; i++)
			need_list[loadQueue[i]] = true;

		for (int i = 0; i < 90; i++)
		{
			if (!need_list[i] && images[i] != null)
			{
				images[i] = null;
				if (imageAux[i] != null)
					imageAux[i] = null;
			}
		}

		System.gc();
	}
}
