package com.teldavel.xdmp.util;

/**
 *
 * Circular variable length bit set, similar to java.util.BitSet.
 * The XDMPCircularBitSet adds additional capability
 * to the Java BitSet, such as:
 *   <ul>
 *     <li>inserting and pruning bits along arbitrary bit positions</li>
 *     <li>dumping bit set contents for debugging, with 64-bit word alignment</li>
 *   </ul>
 *
 * The searches for set and clear bits work much like a circular buffer
 * in which the highest bit position wraps around to the lowest.
 *
 * Example of usage:
 *
 *   1] Initially set bit positions 0 thru 4 in a 10 bit map:
 *
 *      XDMPCircularBitSet set = new XDMPCircularBitSet(10);
 *      for (int i = 0; i < 5; i++) {
 *        set.set(i);
 *      }
 *
 *      // 0000011111
 *
 *
 *   2] Add a bit at position 5 and set it;
 *
 *      set.addBit(5);
 *      set.set(5);
 *
 *
 *     // 00000111111
 *
 *   3] Drop bit 5:
 * 	
 *      set.removeBit(5);
 *      
 *
 *     // 0000011111
 *
 */
 
public class  XDMPCircularBitSet {

  /**
   * Bits are packed 64 to a long. BITINDEXMASK (63) picks the bit within a word and index / 64
   * picks the word.
   */
  private final static int BITSPERUNIT = 64;
  private final static int BITINDEXMASK = BITSPERUNIT - 1;

  /**
   * units is the number of words holding live bits. After removeBit the array is not shrunk, so
   * bits.length may exceed units.
   */
  private long[] bits;
  private int size = 0;
  private int units = 0;

  /** 
   * Constructs a default-sized XDMPCircularBitSet. 
   */
  public XDMPCircularBitSet() {
    units = 1;
    bits = new long[units];
    size = units * BITSPERUNIT;
  }

  /**
   * Constructs an XDMPCircularBitSet of the specified length (number of bits)
   *
   * @param nBits The specified length of this bit set.
   */
  public XDMPCircularBitSet(int nBits) {
    // Round up to whole words. 70 bits need 2 words, 64 bits need 1, and 0 bits give an empty
    // array.
    units = nBits / BITSPERUNIT;
    if ((nBits % BITSPERUNIT) > 0) {
      units++;
    }
    bits = new long[units];
    size = nBits;
  }

  /**
   * Returns the index of the next bit set, starting from 
   * the specified fromIndex (inclusive) and proceeding to the left
   * (towards high bit position).  If no set bit is present, a value of -1
   * is returned.
   * 
   *
   * @return The next set bit
   */
  public int nextSetBit(int fromIndex) {
    int word = 0;
    long actual = 0;

    // An empty set has nothing to search. A search from size starts over at 0.
    if (this.size == 0) {
      return -1;
    }
    fromIndex %= size;

    // For fromIndex 70, the search starts in word 1 at bit 6.
    int start_word = fromIndex / BITSPERUNIT;
    int end_word = units - 1;
    int lose_bits = fromIndex % BITSPERUNIT;

    int start_bit = lose_bits;
    // The start word is scanned to bit 63 unless it is the last word, which ends at bit size % 64
    // - 1. A result of -1 means the last word is full.
    int end_bit = (start_word < end_word) ? BITINDEXMASK : (size % BITSPERUNIT) - 1;
    if (end_bit < 0) {
      end_bit = BITSPERUNIT - 1;
    }
    boolean done = false;

    for (word = start_word; word <= end_word; word++) {
      // The arithmetic shift copies the sign bit into the top, but the inner loop runs at most 64
      // - start_bit times, so only real bits are tested.
      actual = bits[word] >> (start_bit & BITINDEXMASK);
      for (int bit = start_bit; bit <= end_bit; bit++) {
        if ((actual & 1) != 0) {
          return ((word * BITSPERUNIT) + bit);
        } 
        // Later shifts are unsigned so the sign bit is not copied again.
        actual >>>= 1;
      }
      start_bit = 0;
      int lastIndex = (word + 1 < end_word ) ? BITSPERUNIT : (done ? lose_bits : size % BITSPERUNIT);
      end_bit = lastIndex - 1;
      if (end_bit < 0) {
        end_bit = BITSPERUNIT - 1;
      }
      // wrap-around if end and start cross a word boundary 
      if (word >= end_word) {
        if (done) {
          break;
        } else {
          word = -1;
          end_word = start_word;
          end_bit = lose_bits - 1;
          done = true;
          // When fromIndex begins a word, the wrap stops at the end of the previous word so the
          // start word is not scanned twice.
          if (end_bit < 0) {
            end_bit = BITSPERUNIT - 1;
            end_word--;
          }
          // Word 0 is scanned whole unless it is also the start word.
          if (end_word > 0) {
            end_bit = BITINDEXMASK;
          }
        } 
      }
    }
    // no bits are turned on
    return -1;
  }


  /**
   * Returns the index of the next bit clear, starting from 
   * the specified fromIndex (inclusive) and proceeding to the left
   * (towards high bit position).  If no clear bit is present, a value of -1
   * is returned.
   * 
   *
   * @return The next clear bit
   */
  public int nextClearBit(int fromIndex) {
    int word = 0;
    long actual = 0;



    if (this.size == 0) {
      return -1;
    }
    fromIndex %= size;

    int start_word = fromIndex / BITSPERUNIT;
    int end_word = units - 1;
    int lose_bits = fromIndex % BITSPERUNIT;

    int start_bit = lose_bits;
    int end_bit = (start_word < end_word) ? BITINDEXMASK : (size % BITSPERUNIT) - 1;
    if (end_bit < 0) {
      end_bit = BITSPERUNIT - 1;
    }
    boolean done = false;

    // This is the same wrapping scan as nextSetBit, but it looks for a zero bit.
    for (word = start_word; word <= end_word; word++) {
      actual = bits[word] >> (start_bit & BITINDEXMASK);
      for (int bit = start_bit; bit <= end_bit; bit++) {
        if ((actual & 1) == 0) {
          return ((word * BITSPERUNIT) + bit);
        } 
        actual >>>= 1;
      }
      start_bit = 0;
      int lastIndex = (word + 1 < end_word ) ? BITSPERUNIT : (done ? lose_bits : size % BITSPERUNIT);
      end_bit = lastIndex - 1;
      if (end_bit < 0) {
        end_bit = BITSPERUNIT - 1;
      }
      // wrap-around if end and start cross a word boundary 
      if (word >= end_word) {
        if (done) {
          break;
        } else {
          word = -1;
          end_word = start_word;
          end_bit = lose_bits - 1;
          done = true;
          if (end_bit < 0) {
            end_bit = BITSPERUNIT - 1;
            end_word--;
          }
          // Word 0 is scanned whole unless it is also the start word.
          if (end_word > 0) {
            end_bit = BITINDEXMASK;
          }
        } 
      }
    }
    // no bits are turned off
    return -1;
  }


  /**
   * Returns the state of the bit at the specified index.
   * @param index The bit position index.
   * @return True if bit is set, false if not.
   */
  public boolean get(int index) {
    // There is no check against size. Positions between size and units * 64 read padding bits, and
    // positions past the array throw ArrayIndexOutOfBoundsException.
    return ((bits[index / BITSPERUNIT] & (1L << (index & BITINDEXMASK))) != 0);
  }


  /**
   * Clears (turns off) the bit at the specified index.
   */
  public void clear(int index) {
    bits[index / BITSPERUNIT] &= ~(1L << (index & BITINDEXMASK));
      
  }


  /**
   * Sets (turns on) the bit a the specified index.
   */
  public void set(int index) {
    bits[index / BITSPERUNIT] |= (1L << (index & BITINDEXMASK));
    
  }


  /**
   * Flips the state of the bit at the given index.
   * If is set, it becomes clear.  If clear, it becomes set.
   * @param index The bit position index.
   */
  public void flip(int index) {
    if (get(index) == true) {
      clear(index);
    } else {
      set(index);
    }
  }



  /**
   * Returns the current size of this bit vector.
   * @return The current bit vector size.
   */
  public int size() {
    return this.size;
  }

  /**
   * Returns the long value at the specified index.
   * @param index The index of the array containing long values.
   * @return The long value represented by a block of bits.
   */
  public long value(int index) {
    // index is a word index, not a bit index.
    return bits[index];
  }

  /**
   * Appends a single bit to the right end the bit vector.
   */
  public void addBit() {
    addBit(size);
  }

  /**
   * Clears all bits.
   */
  public void clearAll() {
    for (int i = 0; i < units; i++) {
      bits[i] = 0;
    }
  }

  /**
   * Sets all bits.
   */
  public void setAll() {
    for (int i = 0; i < units; i++) {
      // Every bit of every word is set, including padding above size. The scans never look there,
      // but value() returns it.
      bits[i] = -1;
     }
  }

  /**
   * Shrinks the bit set by a single bit at the right-most end.
   */
  public void removeBit() {
    removeBit(size - 1);
  }

  /**
   * Inserts a single bit along the given index position.
   * Bits above this position will be shifted towards the
   * end towards the tail of the bit vector. 
   */
  public void addBit(int index) {

    int word = index / BITSPERUNIT;
    int offset = index % BITSPERUNIT;
    int endcarries = 0;
    long[] bitset = bits;

    // When size is a multiple of 64 every word is full, so the set grows by one word. The default
    // 64-bit set grows on its first addBit.
    if ((size % BITSPERUNIT) == 0) {
      units++;
      bitset = new long[units];
      System.arraycopy(bits, 0, bitset, 0, units - 1);
    }

    // The top bit of the target word is pushed out and must carry into bit 0 of the next word.
    int incarry = ((bitset[word] & 0x8000000000000000L) != 0) ? 1 : 0;    
    // mask keeps the bits below offset in place.
    long mask = (1L << (offset & BITINDEXMASK)) - 1;
    long lower = bitset[word] & mask;
    long upper = (bitset[word] & ~mask) << 1;
    bitset[word++] = lower | upper;


    // Each later word shifts up one place, taking the carry from the word before and passing on
    // its own top bit.
    for (; word < (units - 1); word++) {
      endcarries = ((bitset[word] & 0x8000000000000000L) != 0) ? 1 : 0;    
      bitset[word] <<= 1;

      if (incarry != 0) {
        bitset[word] |= 1;
      } else {
        bitset[word] &= ~1; // clear it so things don't get carried
      }
      incarry = endcarries;
    }
    // The last word, when past the target word, shifts up too and receives the final carry.
    if (word < units) {
        bitset[word] = (bitset[word] << 1) | incarry;
    }

    bits = bitset;
    size++;

  }


  /**
   * Reverse of addBit(). Removes a single bit along the given index position.
   * Bits above this
   * position will be shifted towards the head of the
   * bit vector.
   */
  public void removeBit(int index) {

    int word = index / BITSPERUNIT;
    int offset = index % BITSPERUNIT;
    int endcarries = 0;

    // Java uses only the low six bits of a long shift distance, so shifting by index acts like
    // shifting by offset.
    long mask = ~((1L << index) - 1);
    long mask2 = mask << 1;
    // Bits below index stay put, the bits above move down one place, and the bit at index is
    // dropped.
    long residue = bits[word] & ~mask;
    long sum = (bits[word] & mask2) >> 1;
    bits[word] = residue | sum;
    word++;

    // Each later word shifts down one place. Its old bit 0 becomes the top bit of the previous
    // word.
    for (; word < units; word++) {
      endcarries = ((bits[word] & 1) != 0) ? 1 : 0;
      bits[word] = bits[word] >> 1;
      if (endcarries != 0) {
        bits[word - 1] |= 0x8000000000000000L;
      } else {
        bits[word - 1] &= 0x7FFFFFFFFFFFFFFFL;
      }

    }

    size--;
    // The word count drops when size lands on a multiple of 64.
    if ((size % BITSPERUNIT) == 0) {
      units--;
    }


  }

  /**
   * Displays the binary contents of this bit set.
   * Mainly used for debugging purposes.
   */
  public void dump(boolean showLabels) {
    if (showLabels == true) {
      System.out.println("<=== LSB " + 
                  " [total size=" + this.size + ", unit size=" + BITSPERUNIT + "]" +
                  "  MSB ===>");
    }
    int index = 0;
    // Output runs from the lowest bit to the highest. After each full word, that word's signed
    // decimal value is printed.
    while (index < size) {
      if (index > 0) {
        if ((index % BITSPERUNIT) == 0) {
          System.out.println(" (" + bits[(index - 1) / BITSPERUNIT ] + ")");
        } 
      } 
      System.out.print((get(index) ? "1" : "0" ));
      index++;
    }

    // This prints the value of the final word, which may be partial.
    System.out.println(" (" + 
         bits[((index - 1) < 0 ? 0 : (index - 1)) / BITSPERUNIT] + ")");

  }



}
