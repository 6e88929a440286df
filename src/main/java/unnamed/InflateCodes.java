/*
 * Decodes the Huffman-coded literal/length and distance symbols of one DEFLATE block into the
 * circular output window of an InflateState, reading bytes from an InflateStream. init stores the
 * two decoding tables and resets the state machine. inflate then runs as a resumable state machine
 * kept in mode. It copies the stream position, bit buffer and window pointer into locals and
 * writes them back before every return, so a call that runs out of input or output space resumes
 * at the same mode next time. When at least 258 window bytes and 10 input bytes are available,
 * inflate hands off to inflateFast, which decodes whole symbols without per-byte checks.
 */
package unnamed;

final class InflateCodes
{

    /**
     * Entry j keeps the low j bits, so b & MASK_BITS[3] takes the next three bits of the buffer;
     * 16 is the widest mask available.
     */
    private static final int[] MASK_BITS =
        new int[] {
            0x0000,
            0x0001, 0x0003,
            0x0007, 0x000f,
            0x001f, 0x003f,
            0x007f, 0x00ff,
            0x01ff, 0x03ff,
            0x07ff, 0x0fff,
            0x1fff, 0x3fff,
            0x7fff, 0xffff
    };

    private static final int START  = 0;
    private static final int LEN    = 1;
    private static final int LENEXT = 2;
    private static final int DIST   = 3;
    private static final int DISTEXT= 4;
    private static final int COPY   = 5;
    private static final int LIT    = 6;
    private static final int WASH   = 7;
    private static final int END    = 8;
    private static final int BADCODE= 9;

    private int     mode;
    /**
     * Bytes still to copy for the current match, taken from a length code's base plus its extra
     * bits.
     */
    private int     left;
    /**
     * The table being walked, its entry offset and the bits needed to index it; these change when
     * a code leads into a sub-table, so a partly decoded code survives a return.
     */
    private int[]   tree;
    private int     index = 0;
    private int     needBits;
    private int     literal;
    private int     extraBits;
    private int     distance;
    private byte    lengthBits;
    private byte    distBits;
    private int[]   lengthTree;
    private int     lengthTreeIndex;
    private int[]   distTree;
    private int     distTreeIndex;

    /**
     * Each table entry is a triple: an op value, the number of bits the code uses, and a literal,
     * base or sub-table offset. bl and bd are the index widths of the first-level length and
     * distance tables.
     */
    final void init(
        int     bl,
        int     bd,
        int[]   tl,
        int     tlIdx,
        int[]   td,
        int     tdIdx)
    {
        mode        = START;
        lengthBits  = (byte)bl;
        distBits    = (byte)bd;
        lengthTree  = tl;
        lengthTreeIndex = tlIdx;
        distTree    = td;
        distTreeIndex   = tdIdx;
        tree        = null;
    }

    /**
     * r is the status passed on to s.flush; it is reset to 0 once new input is read or a literal
     * is stored, and every return goes through s.flush.
     */
    final int inflate(
        InflateState    s,
        InflateStream   z,
        int             r)
    {
        int j;
        int p, n;

        p = z.pos;
        n = z.avail;

        int b   = s.bitBuf;
        int k   = s.bitCnt;
        int q   = s.writePos;
        // m is the free window space before the write pointer must stop: one byte short of readPos
        // when behind it, otherwise up to the window end. With windowSize 32768 and readPos 100, q
        // 50 gives 49, while q 200 gives 32568.
        int m   =
            q < s.readPos ? s.readPos-q-1 : s.windowSize-q;

        while (true) {
            switch (mode) {
                case START:
                    // 258 is the longest DEFLATE match, so with that much room and 10 input bytes
                    // inflateFast can skip its space and input checks.
                    if (m >= 258 && n >= 10) {

                        // Locals are written back first because inflateFast reads and updates the
                        // shared state directly.
                        s.bitBuf    = b;
                        s.bitCnt    = k;
                        z.avail     = n;
                        z.total     += p-z.pos;
                        z.pos       = p;
                        s.writePos  = q;
                        r = inflateFast(
                                lengthBits,
                                distBits,
                                lengthTree,
                                lengthTreeIndex,
                                distTree,
                                distTreeIndex,
                                s,
                                z);
                        p = z.pos;
                        n = z.avail;
                        b = s.bitBuf;
                        k = s.bitCnt;
                        q = s.writePos;
                        m =
                            q < s.readPos
                            ?   s.readPos-q-1
                            :   s.windowSize-q;

                        // 1 means the end-of-block code was read and WASH follows; any other
                        // nonzero value is a bad code.
                        if (r != 0) {
                            mode =
                                r == 1 ? WASH : BADCODE;
                            continue;
                        }
                    }
                    // No break: with or without the fast path, decoding falls through into LEN
                    // using the first-level length table.
                    needBits=lengthBits;
                    tree=lengthTree;
                    index=lengthTreeIndex;
                    mode=LEN;
                case LEN: // i: get length/literal/eob next
                    j=needBits;

                    // When input runs out mid-code, state is saved and mode stays LEN, so the next
                    // call refills the buffer and re-indexes the same table.
                    while(k<j){
                        if(n!=0)r=0;
                        else{

                            s.bitBuf=b; s.bitCnt=k;
                            z.avail=n; z.total+=p-z.pos;z.pos=p;
                            s.writePos=q;
                            return s.flush(z,r);
                        }
                        n--;
                        b|=(z.buf[p++]&0xff)<<k;k+=8;
                    }

                    // The entry number is the table offset plus the next j bits, times 3 for the
                    // triple layout; the entry's second slot gives how many of those bits the code
                    // really used.
                    int tp_index=(index+(b&MASK_BITS[j]))*3;
                    b>>>=(tree[tp_index+1]);
                    k-=(tree[tp_index+1]);

                    int bits=tree[tp_index];

                    if(bits==0){ // literal
                        literal=tree[tp_index+2];
                        mode=LIT;
                        break;
                    }
                    // Bit 16 marks a base value whose low four op bits count the extra bits to
                    // add; for example, op 19 means a base plus 3 extra bits.
                    if((bits&16)!=0){ // length
                        extraBits=bits&15;
                        left=tree[tp_index+2];
                        mode=LENEXT;
                        break;
                    }
                    // An op with bit 64 clear and no other flag is a sub-table link: the op gives
                    // its index width, and the third slot gives its offset from this entry.
                    if((bits&64)==0){ // next table
                        needBits=bits;
                        index=tp_index/3+tree[tp_index+2];
                        break;
                    }
                    if((bits&32)!=0){ // end of block
                        mode=WASH;
                        break;
                    }
                    mode=BADCODE; // invalid code
                    z.fail("invalid literal/length code");

                    s.bitBuf=b;s.bitCnt=k;
                    z.avail=n;z.total+=p-z.pos;z.pos=p;
                    s.writePos=q;

                    return s.flush(z,-3);

                case LENEXT: // i: getting length extra (have base)
                    j=extraBits;

                    while(k<j){
                        if(n!=0)r=0;
                        else{

                            s.bitBuf=b; s.bitCnt=k;
                            z.avail=n; z.total+=p-z.pos;z.pos=p;
                            s.writePos=q;
                            return s.flush(z,r);
                        }
                        n--;
                        b|=(z.buf[p++]&0xff)<<k;
                        k+=8;
                    }

                    // Extra bits are added to the base, then control falls through to DIST with
                    // the distance table.
                    left+=b&MASK_BITS[j];
                    b>>=j;k-=j;
                    needBits=distBits;
                    tree=distTree;
                    index=distTreeIndex;
                    mode=DIST;
                case DIST: // i: get distance next
                    j=needBits;

                    while(k<j){
                        if(n!=0)r=0;
                        else{

                            s.bitBuf=b; s.bitCnt=k;
                            z.avail=n; z.total+=p-z.pos;z.pos=p;
                            s.writePos=q;
                            return s.flush(z,r);
                        }
                        n--;
                        b|=(z.buf[p++]&0xff)<<k;k+=8;
                    }

                    // Distance entries allow only a base with extra bits or a sub-table link;
                    // anything else is rejected as an invalid code.
                    tp_index=(index+(b&MASK_BITS[j]))*3;
                    b>>=tree[tp_index+1];k-=tree[tp_index+1];

                    bits=tree[tp_index];
                    if((bits&16)!=0){ // distance
                        extraBits=bits&15; distance=tree[tp_index+2];
                        mode=DISTEXT;
                        break;
                    }
                    if((bits&64)==0){ // next table
                        needBits=bits;
                        index=tp_index/3+tree[tp_index+2];
                        break;
                    }
                    mode=BADCODE; // invalid code
                    z.fail("invalid distance code");

                    s.bitBuf=b; s.bitCnt=k;
                    z.avail=n; z.total+=p-z.pos;z.pos=p;
                    s.writePos=q;
                    return s.flush(z,-3);

                case DISTEXT: // i: getting distance extra
                    j=extraBits;

                    while(k<j){
                        if(n!=0)r=0;
                        else{

                            s.bitBuf=b; s.bitCnt=k;
                            z.avail=n; z.total+=p-z.pos;z.pos=p;
                            s.writePos=q;
                            return s.flush(z,r);
                        }
                        n--;
                        b|=(z.buf[p++]&0xff)<<k;k+=8;
                    }

                    distance+=b&MASK_BITS[j];
                    b>>=j;
                    k-=j;
                    mode=COPY;
                case COPY: // o: copying bytes in window, waiting
                            // for space
                    int f=q-distance;
                    while(f<0){ // modulo window size-"while" instead
                        f+=s.windowSize; // of "if" handles invalid
                                        // distances
                    }
                    while(left!=0){

                        // With no space left, the pointer first wraps to 0 if the reader has left
                        // 0, then a flush lets the reader drain. Only then does the method return,
                        // with mode still COPY and left counting the bytes not yet copied.
                        if(m==0){
                            if(q==s.windowSize&&s.readPos!=0){
                                q=0;m=
                                    q<s.readPos
                                    ?   s.readPos-q-1
                                    :   s.windowSize-q;
                            }
                            if(m==0){

                                s.writePos=q;
                                r=s.flush(z,r);
                                q=s.writePos;
                                m=
                                    q<s.readPos
                                    ?   s.readPos-q-1
                                    :   s.windowSize-q;

                                if(q==s.windowSize&&s.readPos!=0){
                                    q=0;m=s.readPos>0
                                        ?   s.readPos-1
                                        :   s.windowSize;
                                }

                                if(m==0){

                                    s.bitBuf=b; s.bitCnt=k;
                                    z.avail=n; z.total+=p-z.pos;z.pos=p;
                                    s.writePos=q;
                                    return s.flush(z,r);
                                }
                            }
                        }
                        // Byte-by-byte copying makes overlapping matches repeat: distance 1 with
                        // left 4 writes the same byte four times.
                        s.window[q++]=s.window[f++];m--;

                        if(f==s.windowSize)f=0;
                        left--;
                    }
                    mode=START;
                    break;
                case LIT: // o: got literal, waiting for output space
                    // Same space handling as COPY; the byte stays in literal until there is room.
                    if(m==0){
                        if(q==s.windowSize&&s.readPos!=0){
                            q=0;m=
                                q<s.readPos
                                ?   s.readPos-q-1
                                :   s.windowSize-q;
                        }
                        if(m==0){

                            s.writePos=q;
                            r=s.flush(z,r);
                            q=s.writePos;
                            m=
                                q<s.readPos
                                ?   s.readPos-q-1
                                :   s.windowSize-q;

                            if(q==s.windowSize&&s.readPos!=0){
                                q=0;m=s.readPos>0
                                    ?   s.readPos-1
                                    :   s.windowSize;
                            }

                            if(m==0){

                                s.bitBuf=b; s.bitCnt=k;
                                z.avail=n; z.total+=p-z.pos;z.pos=p;
                                s.writePos=q;
                                return s.flush(z,r);
                            }
                        }
                    }
                    r=0;

                    s.window[q++]=(byte)literal;m--;

                    mode=START;
                    break;
                case WASH: // o: got eob, possibly more output

                    // A whole byte left in the bit buffer was read past the block's end, so it is
                    // pushed back to the input for whatever follows.
                    if(k>7){ // return unused byte, if any
                        k-=8;
                        n++;
                        p--; // can always return one
                    }

                    s.writePos=q;
                    r=s.flush(z,r);
                    q=s.writePos;
                    // If the flush could not drain the window, this returns in WASH so the next
                    // call flushes again before reporting the end of the block.
                    if(s.readPos!=s.writePos){

                        s.bitBuf=b; s.bitCnt=k;
                        z.avail=n; z.total+=p-z.pos;z.pos=p;
                        s.writePos=q;
                        return s.flush(z,r);
                    }
                    mode=END;
                case END:

                    s.bitBuf=b; s.bitCnt=k;z.avail=n;z.total+=p-z.pos;z.pos=p;
                    s.writePos=q;

                    // Status 1 reports the finished block; because mode stays END, later calls
                    // keep returning it.
                    return s.flush(z,1);
                case BADCODE: // x: got error

                    s.bitBuf=b;
                    s.bitCnt=k;
                    z.avail=n;
                    z.total+=p-z.pos;
                    z.pos=p;
                    s.writePos=q;

                    return s.flush(z,-3);
                // An unknown mode returns status -2 without decoding anything.
                default:

                    s.bitBuf=b;
                    s.bitCnt=k;
                    z.avail=n;
                    z.total+=p-z.pos;
                    z.pos=p;
                    s.writePos=q;

                    return s.flush(z,-2);
            }
        }
    }

    /**
     * Decodes symbols in a single pass while at least 258 window bytes and 10 input bytes remain,
     * keeping no resumable state. It returns 0 when that margin runs out, 1 at end of block and -3
     * on a bad code, each time after writing the position, bit buffer and write pointer back.
     */
    private static int inflateFast(
            int         bl,
            int         bd,
            int[]       tl,
            int         tlIdx,
            int[]       td,
            int         tdIdx,
            InflateState    s,
            InflateStream   z)
    {
        int t;
        int[]   tp;
        int     tp_index;
        int     e;
        int     b;
        int     k;
        int     p;
        int     n;
        int     q;
        int     m;
        int     ml;
        int     md;
        int     c;
        int     d;
        int     f;

        p=z.pos; n=z.avail; b=s.bitBuf; k=s.bitCnt;
        q=s.writePos;      m=q<s.readPos?s.readPos-q-1:s.windowSize-q;

        ml=MASK_BITS[bl];
        md=MASK_BITS[bd];

        do{
          // Input is read without checking n; the entry and loop conditions keep at least 10 bytes
          // available.
          while(k<20){ // length of code
            n--;
            b|=(z.buf[p++]&0xff)<<k;k+=8;
          }
          t=b&ml;
          tp=tl;
          tp_index=tlIdx;
          // An op of 0 in a first-level entry is a literal, stored straight into the window.
          if((e=tp[(tp_index+t)*3])==0){
            b>>=(tp[(tp_index+t)*3+1]);
            k-=(tp[(tp_index+t)*3+1]);

            s.window[q++]=(byte)tp[(tp_index+t)*3+2];
            m--;
            continue;
          }
          // Walks length sub-tables until it reaches a literal, a length base, the end of block or
          // a bad code.
          do{

            b>>=(tp[(tp_index+t)*3+1]);
            k-=(tp[(tp_index+t)*3+1]);

            if((e&16)!=0){
              e&=15;
              c=tp[(tp_index+t)*3+2]+(b&MASK_BITS[e]);

              b>>=e;k-=e;

             while(k<15){                  //max bits for distance
                n--;
                b|=(z.buf[p++]&0xff)<<k;
                k+=8;
              }
              t=b&md;
              tp=td;
              tp_index=tdIdx;
              e=tp[(tp_index+t)*3];

              do{

                b>>=(tp[(tp_index+t)*3+1]);
                k-=(tp[(tp_index+t)*3+1]);

                if((e&16)!=0){
                  // get extra bits to add to distance base
                  e&=15;
                  while(k<e){
                    n--;
                    b|=(z.buf[p++]&0xff)<<k;
                    k+=8;
                  }
                  d=tp[(tp_index+t)*3+2]+(b&MASK_BITS[e]);
                  b>>=e;
                  k-=e;

                  // m drops by the whole match before copying; the 258-byte margin guarantees it
                  // fits.
                  m-=c;
                  // Without wrapping, q - f equals d. A distance of 1 copies two bytes one at a
                  // time so the first copied byte feeds the second; larger distances use
                  // arraycopy.
                  if(q>=d){  //offset before dest
                    f=q-d;
                    if(q-f>0 && 2>(q-f)){
                      s.window[q++]=s.window[f++];
                      s.window[q++]=s.window[f++]; c-=2;
                    }
                    else{
                      System.arraycopy(
                        s.window,
                        f,
                        s.window,
                        q,
                        2);
                      q+=2; f+=2; c-=2;
                    }
                  }
                  else{                  //else offset after destination
                    // Otherwise the source lies before the window start and is wrapped. If the
                    // match runs past the window end, the e bytes up to the end are copied first
                    // and the rest continues from index 0.
                    f=q-d;
                    do{
                      f+=s.windowSize;   //force pointer in window
                    }while(f<0);         //covers invalid distances
                    e=s.windowSize-f;
                    if(c>e){               //if source crosses,
                      c-=e;              //wrapped copy
                      if(q-f>0 && e>(q-f)){
                        do{s.window[q++] = s.window[f++];}
                        while(--e!=0);
                      }
                      else{
                        System.arraycopy(
                            s.window,
                            f,
                            s.window,
                            q,
                            e);
                        q+=e;
                        f+=e;
                        e=0;
                      }
                      f=0;
                    }
                  }
                  // When q - f is smaller than c, the regions overlap, and a byte loop expands the
                  // repeated pattern; for example, q - f of 3 and c of 7 repeats the last three
                  // bytes. Otherwise arraycopy suffices.
                  if(q-f>0 && c>(q-f)){//copy rest of safe dest
                    do{s.window[q++]=s.window[f++];}
                    while(--c!=0);
                  }
                  else{
                    System.arraycopy(
                        s.window,
                        f,
                        s.window,
                        q,
                        c);
                    q+=c;
                    f+=c;
                    c=0;
                  }
                  break;
                }
                else if((e&64)==0){
                  // Sub-table step: adds the entry's offset and the next e bits to t, then reads
                  // the new op.
                  t+=tp[(tp_index+t)*3+2];
                  t+=(b&MASK_BITS[e]);
                  e=tp[(tp_index+t)*3];
                }
                else{
                  z.error="invalid distance code";

                  // Before returning, whole unused bytes in the bit buffer are pushed back to the
                  // input, capped at the bytes read in this call; for example, k 19 gives 2 bytes,
                  // so p steps back 2 and k becomes 3.
                  c=z.avail-n;
                  c=(k>>3)<c?k>>3:c;
                  n+=c;
                  p-=c;
                  k-=(c<<3);

                  s.bitBuf=b;
                  s.bitCnt=k;
                  z.avail=n;
                  z.total+=p-z.pos;
                  z.pos=p;
                  s.writePos=q;

                  return -3;
                }
              }
              while(true);
              break;
            }

            if((e&64)==0){
              t+=tp[(tp_index+t)*3+2];
              t+=(b&MASK_BITS[e]);
              if((e=tp[(tp_index+t)*3])==0){

                b>>=(tp[(tp_index+t)*3+1]);
                k-=(tp[(tp_index+t)*3+1]);

                s.window[q++]=(byte)tp[(tp_index+t)*3+2];
                m--;
                break;
              }
            }
            else if((e&32)!=0){

              c=z.avail-n;
              c=(k>>3)<c?k>>3:c;
              n+=c;p-=c;k-=(c<<3);

              s.bitBuf=b;s.bitCnt=k;
              z.avail=n;z.total+=p-z.pos;z.pos=p;
              s.writePos=q;

              return 1;
            }
            else{
              z.error="invalid literal/length code";

              c=z.avail-n;
              c=(k>>3)<c?k>>3:c;
              n+=c;
              p-=c;
              k-=(c<<3);

              s.bitBuf=b;
              s.bitCnt=k;
              z.avail=n;
              z.total+=p-z.pos;
              z.pos=p;
              s.writePos=q;

              return -3;
            }
          }
          while(true);
        }
        while(m>=258 && n>= 10);

        // The same push-back on a normal exit when the margin runs out, leaving fewer than 8
        // buffered bits unless fewer bytes were read in this call.
        c=z.avail - n;
        c=(k>>3)<c?k>>3:c;
        n+=c;
        p-=c;
        k-=(c<<3);

        s.bitBuf=b;s.bitCnt=k;z.avail=n;z.total+=p-z.pos;z.pos=p;
        s.writePos=q;

        return 0;
    }
}
