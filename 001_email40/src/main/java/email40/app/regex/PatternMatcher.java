package email40.app.regex;

import java.util.Stack;
import email40.app.util.StringUtils;

public final class PatternMatcher {

   private boolean hasMatch = false;
   private boolean ignoreCase = false;
   
   private char[] input, subject;
   private int position, startPos, inputEnd, limit;
   private char prevChar;

   private Stack   saveStack = new Stack();
   private Node groupState;
   private char[]  program;
   private int     groupCount, groupTop, lastSetGroup, cursor;
   private int[]   groupStarts, groupEnds;

   private Match result = null;

   private int noLimit = -100;
   private boolean anchored = false;

   public PatternMatcher() {}


   
   static private boolean regionMatches( char[] s1, int s1Off,
                                         char[] s2, int s2Off,
                                         int len ) {
      for ( int i = 0; i < len; i++ ) {
         if ( s1Off >= s1.length || s2Off >= s2.length ||
              s1[ s1Off++ ] != s2[ s2Off++ ] ) return false;
      }
      return true;
   }
   
   
   
   static private int indexOfChars( char[] source,
                                    int offset,
                                    int limit,
                                    char[] target ) {
      if ( source.length == 0 ) return limit;
      char subFrontA = target[0];
      int i;
      for ( i = offset; i < limit; ++i ) {
         if ( subFrontA == source[ i ] ) {    // get 1st char to match
            int j = 0;
            int k = i;
            while ( k < limit && j < target.length
                    && target[j] == source[k] ) {
               j++;
               k++;
            }
            if ( j >= target.length ) {
               return i;
            } // end if
         } // end if
      } // end for
      return i;
   }
   
   
   
   private void pushState( int stopGroup ) {
      int[] array;
      int i = 3;
      int j = 3 * (groupTop - stopGroup);
      if ( j <= 0 ) {
         array = new int[ i ];
      } else {
         array = new int[ j + i ];
      } // end if
      array[ 0 ] = groupTop;
      array[ 1 ] = lastSetGroup;
      array[ 2 ] = cursor;
      for ( int k = groupTop; k > stopGroup; k--, j -= 3 ) {
         array[ j ] = groupEnds[ k ];
         array[ j + 1 ] = groupStarts[ k ];
         array[ j + 2 ] = k;             // save group ID
      } // end for
      saveStack.push( array );
   }  // end of push
   
   
   
   private void popState() {
      int idx;
      int[] array = (int[]) saveStack.pop();

      // reset to value when push
      groupTop      = array[ 0 ];
      lastSetGroup  = array[ 1 ];
      cursor        = array[ 2 ];

      // 3: set offset to saved location
      for ( int i = 3; i < array.length; i += 3 ) {
         idx   = array[ i+2 ];
         groupStarts[ idx ] = array[ i+1 ];
         if ( idx <= lastSetGroup ) {
            groupEnds[ idx ] = array[ i ];
         } // end if
      } // end for

      // 3a: clear groups between last set and top
      for ( int i = lastSetGroup+1; i <= groupCount; i++ ) {
         if ( i > groupTop ) groupStarts[ i ] = -1;
         groupEnds[ i ] = -1;
      } // end for
   } // end of pop
     

   
   private boolean matchNode(
      Context context,
      char[] input,
      int offset,
      int limit,
      int offsetIncrement
   ) {
      boolean result = false;
      int adjust = 0;
      char opCode;
      int maxOffset;
      char nextCh;
      int lineStart;

      this.ignoreCase = context.isOpen;
      this.input      = input;
      this.limit      = limit;
      this.groupState = new Node();
      groupState.end  = 0;
      groupState.next = null;
      program         = context.chars;
      saveStack.setSize(0);
      if ( offsetIncrement == offset || offsetIncrement <= 0 ) {
         prevChar = '\n';
      } else {
         prevChar = input[ offsetIncrement-1 ];
         if ( prevChar == '\n' ) prevChar = '\0';
      } // end if
      groupCount  = context.depth;
      position    = offsetIncrement;
      startPos    = offset;
      inputEnd    = limit;

      // cache  arrays as needed
      int groupCt = groupCount + 1;
      if ( groupStarts == null || groupCt > groupStarts.length ) {
         if ( groupCt < 20 ) groupCt = 20;
         groupStarts = new int[ groupCt ];
         groupEnds   = new int[ groupCt ];
      } // end if
   

      if ( ( context.openBuffer != null ) &&
           ( ( context.lineEnd & 0x3 ) == 0
             || ( ( context.lineEnd & 2 ) != 0 && context.endIndex >= 0 ) )
         ) {

         position = indexOfChars( this.input, position, limit,
                                  context.openBuffer );

         if ( position >= limit ) {
            if ( ( context.columnCount & 0x8000 ) == 0 ) context.startIndex++;
            hasMatch = false;
            this.result = null;
            return false;
         } // end if
   
         if ( context.endIndex >= 0 ) {
            position -= context.endIndex;
            if ( position < offsetIncrement ) position = offsetIncrement;
            adjust    = context.endIndex + context.openBuffer.length;
         } else if ( ! context.isClosed &&
                     ( context.columnCount & 0x8000 ) == 0 &&
                     --context.startIndex < 0
                   ) {
            context.openBuffer = null;
            position = offsetIncrement;
         } else {
            position = offsetIncrement;
            adjust   = context.openBuffer.length;
         } // end if
      } // end if
   
      if ( ( context.lineEnd & 0x3 ) != 0 ) {
         if ( position == offset && matchFrom( offset ) ) {
            result = true;
         } else if ( ( context.lineEnd & 2 ) != 0 || ( context.lineEnd & 8 ) != 0 ) {
            if ( adjust > 0 ) adjust--;
            maxOffset = limit - adjust;
            if ( position > offsetIncrement ) position--;
            for ( ; position < maxOffset; position++ ) {
               // try only at the start of each line
               if ( input[ position ] == '\n' &&
                    ( position+1 ) < maxOffset &&
                    matchFrom( position+1 )
                  ) {
                  result = true;
                  break;
               } // end if
            } // end for
         } // end if
      } else {
      
         if ( context.closeBuffer != null ) {
            char[] endString = context.closeBuffer;
            if ( ( context.lineEnd & 4 ) != 0 ) {
               // try at the first char of each run of the constant's first char
               nextCh = endString[ 0 ];
               while ( position < limit ) {
                  if ( nextCh == input[ position ] ) {
                     if ( matchFrom( position ) ) {
                        result = true;
                        break;
                     } // end if
                     do {
                        position++;
                     } while ( position < limit && input[ position ] == nextCh );
                  }  // end if
                  position++;
               } // end while
            } else {
               while ( ( position = indexOfChars( input, position, limit, endString )
                       ) < limit ) {
                  if ( matchFrom( position ) ) {
                     result = true;
                     break;
                  } // end if
                  position++;
               } // end while
            } // end if
         } else if ( ( lineStart = context.lineStart ) == -1 ) {
            if ( adjust > 0 ) adjust--;
            maxOffset = limit - adjust;
            do {
               if ( matchFrom( position ) ) {
                  result = true;
                  break;
               } // end if
            } while ( position++ < maxOffset );
         } else {
            // when set, every position of a run is tried, else only its first
            boolean validChecked = ( (context.lineEnd & 0x4) == 0 );
            maxOffset = limit - ( adjust > 0 ? adjust - 1 : 0 );
            boolean atLeastOne = true;
            search:
            switch ( opCode = program[ lineStart ] ) {
               case '\t': {
                  int rs = OpCodes.operandOf( lineStart );
                  while ( true ) {
                     if ( position >= maxOffset ) break;
                     if ( (nextCh = input[ position ] ) < 256 &&
                          ( (int) program[ rs + ( (int) nextCh >> 4 ) ]
                            & ( 1 << ( nextCh & 15) ) )
                          == 0
                        ) {
                        if ( atLeastOne && matchFrom( position ) ) { result = true; break; }
                        atLeastOne = validChecked;
                     } else {
                        atLeastOne = true;
                     } // end if
                     position++;
                  } // end while
                  break;
               }
            
               case '\u0012':
                  while ( true ) {
                     if ( position >= maxOffset ) break;
                     if ( OpCodes.isWordChar( input[ position ] ) ) {
                        if ( atLeastOne && matchFrom( position ) ) { result = true; break; }
                        atLeastOne = validChecked;
                     } else {
                        atLeastOne = true;
                     } // end if
                     position++;
                  } // end while
                  break;

               case '\u0013':
                  while ( true ) {
                     if ( position >= maxOffset ) break;
                     if ( ! OpCodes.isWordChar( input[ position ] ) ) {
                        if ( atLeastOne && matchFrom( position ) ) { result = true; break; }
                        atLeastOne = validChecked;
                     } else {
                        atLeastOne = true;
                     } // end if
                     position++;
                  } // end while
                  break;
            
               case '\u0014': {
                  if ( adjust > 0 ) maxOffset--;
                  boolean wasAtWordBoundary;
                  if ( position != offset ) {
                     wasAtWordBoundary = OpCodes.isWordChar( input[ position-1 ] );
                  } else {
                     wasAtWordBoundary = OpCodes.isWordChar( prevChar );
                  } // end if
                  while ( position < maxOffset ) {
                     if ( wasAtWordBoundary != OpCodes.isWordChar( input[ position ] ) ) {
                        wasAtWordBoundary = ! wasAtWordBoundary;
                        if ( matchFrom( position ) ) {
                           result = true;
                           break search;
                        } // end if
                     } // end if
                     position++;
                  } // end while
                  if ( ( adjust > 0 || wasAtWordBoundary ) &&
                       matchFrom( position ) ) {
                     result        = true;
                  } //end if
                  break;
               }

               case '\u0015': {
                  if ( adjust > 0 ) maxOffset--;
                  boolean wasAtWordBoundary;
                  if ( position != offset ) {
                     wasAtWordBoundary = OpCodes.isWordChar( input[ position-1 ] );
                  } else {
                     wasAtWordBoundary = OpCodes.isWordChar( prevChar );
                  } // end if
                  while ( position < maxOffset ) {
                     if ( wasAtWordBoundary != OpCodes.isWordChar( input[ position ] ) ) {
                        wasAtWordBoundary = ! wasAtWordBoundary;
                     } else if ( matchFrom( position ) ) {
                        result = true;
                        break search;
                     } // end if
                     position++;
                  } // end while
                  if ( ( adjust > 0 || ! wasAtWordBoundary ) &&
                       matchFrom( position ) ) {
                     result        = true;
                  } //end if
                  break;
               }
            
               case '\u0016':
                  while ( true ) {
                     if ( position >= maxOffset ) break;
                     if ( StringUtils.isWhitespace( input[ position ] ) ) {
                        if ( atLeastOne && matchFrom( position ) ) { result = true; break; }
                        atLeastOne = validChecked;
                     } else {
                        atLeastOne = true;
                     } // end if
                     position++;
                  } // end while
                  break;

               case '\u0017':
                  while ( true ) {
                     if ( position >= maxOffset ) break;
                     if ( ! StringUtils.isWhitespace( input[ position ] ) ) {
                        if ( atLeastOne && matchFrom( position ) ) { result = true; break; }
                        atLeastOne = validChecked;
                     } else {
                        atLeastOne = true;
                     } // end if
                     position++;
                  } // end while
                  break;

               case '\u0018':
                  while ( true ) {
                     if ( position >= maxOffset ) break;
                     if ( CharProperties.isTab( input[ position ] ) ) {
                        if ( atLeastOne && matchFrom( position ) ) { result = true; break; }
                        atLeastOne = validChecked;
                     } else {
                        atLeastOne = true;
                     } // end if
                     position++;
                  } // end while
                  break;
            
               case '\u0019':
                  while ( true ) {
                     if ( position >= maxOffset ) break;
                     if ( ! CharProperties.isTab( input[ position ] ) ) {
                        if ( atLeastOne && matchFrom( position ) ) { result = true; break; }
                        atLeastOne = validChecked;
                     } else {
                        atLeastOne = true;
                     } // end if
                     position++;
                  } // end while
                  break;

               case '#':
               case '$': {
                  int classStart = OpCodes.operandOf( lineStart );
                  while ( true ) {
                     if ( position >= maxOffset ) break;
                     if ( matchesClass( input[ position ], program, classStart, opCode ) ) {
                        if ( atLeastOne && matchFrom( position ) ) { result = true; break; }
                        atLeastOne = validChecked;
                     } else {
                        atLeastOne = true;
                     } // end if
                     position++;
                  } // end while
                  break;
               }

               default:
                  break;
            } // end switch
         } // end if
      } // end if

      hasMatch = result;
      this.result = null;
      return result;
   } // end of match method






   private boolean matchesClass( char ch,
                                 char[] op,
                                 int start,
                                 char opCode
                               ) {
      boolean match = (opCode == '#');
      int ch2;
      while ( op[ start ] != 0 ) {
         if ( op[start] == '%' ) {
            // range of chars
            ++start;
            ch2 = (int) ch;
            if ( ch2 >= (int) op[ start ] && ch2 <= (int) op[ start+1 ] ) return match;
            start += 2;
         } else {
            if ( op[start] == '1' ) {
               // single char
               if ( op[ ++start ] == ch ) return match;
               ++start;
            } else {
               match = ( op[ start ] == '/' ? match : ! match );
               ++start;
               switch ( op[ start++ ] ) {
                  case '\u0012':
                     if ( OpCodes.isWordChar( ch ) ) return match;
                     continue;
                  case '\u0013':
                     if ( ! OpCodes.isWordChar( ch ) ) return match;
                     continue;
                  case '\u0016':
                     if ( CharProperties.isAlphabetic( ch ) ) return match;
                     continue;
                  case '\u0017':
                     if ( ! CharProperties.isAlphabetic( ch ) ) return match;
                     continue;
                  case '\u0018':
                     if ( CharProperties.isTab( ch ) ) return match;
                     continue;
                  case '\u0019':
                     if ( ! CharProperties.isTab( ch ) ) return match;
                     continue;
                  case '&':
                     if ( ( ( 62 >> CharProperties.categoryOf( (int) ch ) ) & 1 ) != 0 ) return match;
                     continue;
                  case '\'':
                     if ( CharProperties.isPunctuation( ch ) ) return match;
                     continue;
                  case '(':
                     if ( ch <= '\u009f' && ( ch >= '\u007f' || ch >>> 5 == 0 ) ) return match;
                     continue;
                  case '+':
                     if ( CharProperties.isPunctuation( ch ) ) return match;
                     // fall through
                  case ')':
                     if ( CharProperties.isSeparator( ch ) ) return match;
                     break;
                  case '*':
                     if ( CharProperties.isLetterOrMark( ch ) ) return match;
                     if ( ignoreCase && CharProperties.isLetterOrDigit( ch ) ) return match;
                     continue;
                  case ',':
                     break;
                  case '-':
                     if ( CharProperties.isLetterOrDigit(ch) ) return match;
                     if ( ignoreCase && CharProperties.isLetterOrMark(ch) ) return match;
                     continue;
                  case '.':
                     if ( ( ch >= '0' && ch <= '9' ) ||
                          ( ch >= 'a' && ch <= 'f' ) ||
                          ( ch >= 'A' && ch <= 'F' ) ) return match;
                     continue;
                  case '2':
                     if ( CharProperties.isSeparator( ch ) ) return match;
                     continue;
                  case '3':
                     if ( (int) ch < 128 ) return match;
                     continue;
                  default:
                     continue;
               } // end switch
               // ')', '+' and ',' also accept the categories 20 to 27
               switch ( CharProperties.categoryOf( (int) ch ) ) {
                  case 20:
                  case 21:
                  case 22:
                  case 23:
                  case 24:
                  case 25:
                  case 26:
                  case 27:
                     return match;
                  default:
                     continue;
               } // end switch
            } // end if
         } // end if
      } // end while
      if ( match ) return false;
      return true;
   }  // end of matchesClass()




   private boolean matchFrom( int sp ) {
      this.cursor = sp;
      lastSetGroup = 0;
      groupTop = 0;
      if ( groupCount > 0 ) {
         for ( int i = 0; i <= groupCount; i++ ) {
            groupStarts[i] = -1;
            groupEnds[i] = -1;
         } // end for
      } // end if

      if ( matchProgram( 1 ) ) {
         groupStarts[ 0 ] = sp;
         groupEnds[ 0 ] = cursor;
         return true;
      } // end if
      return false;
   }


   // advances the cursor over at most atLeast chars matching the op at start
   private int consumeRun( int start, int atLeast ) {
      char allOne;
      char c;
      int limit = this.inputEnd;
      int pos   = this.cursor;
      if ( atLeast != 65535 && atLeast < ( limit-pos ) )
            limit = atLeast+pos;
      int off = OpCodes.operandOf( start );
      switch ( allOne = this.program[start] ) {
         case '\u0007':
            while ( pos < limit ) {
               if ( input[pos] != '\n' ) pos++;
               else break;
            }
            break;
         case '\b':
            pos = limit;
            break;
         case '\t':
            if ( pos < limit && (c=input[pos]) < 256 ) {
               while ( c < 256 && 
                       ( this.program[ off + ( (int) c >> 4 ) ]
                         & ( 1 << ( c & 15) )
                       ) == 0
                     ) {
                  if ( ++pos >= limit ) break;
                  c = input[ pos ];
               }  // end while
            }
            break;
         case '\u000e':
            ++off;
            while ( pos < limit && this.program[off] == input[pos] )
                  pos++;
            break;
         case '\u0012':
            while ( pos < limit && OpCodes.isWordChar( input[pos] ) )
                  pos++;
            break;
         case '\u0013':
            while ( pos < limit && !OpCodes.isWordChar( input[pos] ) )
                  pos++;
            break;
         case '\u0016':
            while ( pos < limit && StringUtils.isWhitespace(input[pos]) )
                  pos++;
            break;
         case '\u0017':
            while ( pos < limit && !StringUtils.isWhitespace(input[pos]) )
                  pos++;
            break;
         case '\u0018':
            while ( pos < limit && CharProperties.isTab(input[pos]) )
                  pos++;
            break;
         case '\u0019':
            while ( pos < limit && !CharProperties.isTab(input[pos]) )
                  pos++;
            break;
         case '#':
         case '$':
            if ( pos < limit ) {
               c = input[pos];
               while ( matchesClass( c, this.program, off, allOne ) )
                     if ( ++pos < limit )
                        c = input[pos];
                     else
                        break;
            } // end if
            break;
         default:
            break;
      }  // end switch
      int moved = pos - this.cursor;
      this.cursor = pos;
      return moved;
   }  // end of consumeRun




   private boolean matchProgram( int start ) {
      boolean nonGreedy = false;
      int pos = this.cursor;
      boolean lastCharGotten = ( pos < this.limit );
      char c;
      if ( lastCharGotten ) c = this.input[ pos ];
      else c = (char) 0xffff;
      int max_length = this.program.length;
      int tmp;
      int next;
      char opCode;

      next = start;
      // while operation to execute...
      while ( next < max_length ) {
         tmp = next;
         next = OpCodes.nextOp( program, tmp );
         switch ( opCode = program[ tmp ] ) {
            case '\0':
            case '!':
               this.cursor = pos;
               if ( this.cursor == this.noLimit ) {
                  return false;
               }
               return true;

            case '\u0001':
               if ( pos == startPos && prevChar == '\n' ) break;
               return false;

            case '\u0002':
               if ( pos == startPos ? prevChar != '\n'
                                    : !lastCharGotten && pos >= inputEnd || this.input[ pos-1 ] != '\n' )
                  return false;
               break;

            case '\u0003':
               if ( pos == startPos && prevChar == '\n' ) break;
               return false;

            case '\u0004':
               if ( !lastCharGotten && pos >= inputEnd || c == '\n' ) {
                  if ( inputEnd - pos > 1 ) return false;
                  break;
               }
               return false;

            case '\u0005':
               if ( !lastCharGotten && pos >= inputEnd || c == '\n' ) break;
               return false;

            case '\u0006':
               if ( !lastCharGotten && pos >= inputEnd || c == '\n' ) {
                  if ( inputEnd - pos > 1 ) return false;
                  break;
               }
               return false;

            case '\u0007':
               if ( !lastCharGotten && pos >= inputEnd || c == '\n' )
                  return false;
               pos++;
               lastCharGotten = ( pos < limit );
               if ( lastCharGotten ) c = this.input[ pos ];
               else c = (char) 0xffff;
               break;

            case '\b':
               if ( !lastCharGotten && pos >= inputEnd ) return false;
               pos++;
               lastCharGotten = ( pos < limit );
               if ( lastCharGotten ) c = this.input[ pos ];
               else c = (char) 0xffff;
               break;
            
            case '\t': {
               // char set: a clear bit in the bitmap means the char matches
               int off = OpCodes.operandOf( tmp );
               if ( c == 0xffff && lastCharGotten ) c = this.input[ pos ];
               if ( c < 256 &&
                    ( (int) program[ off + ( (int) c >> 4 ) ]
                       & ( 1 << ( c & 15 ) )
                    ) == 0
                  ) {
                  if ( !lastCharGotten && pos >= inputEnd )
                      return false;
                  pos++;
                  lastCharGotten = ( pos < limit );
                  if ( lastCharGotten ) c = this.input[ pos ];
                  else c = (char) 0xffff;
                  break;
               }
               return false;
            }

            case '\n':
            case '\u0010':
            case '\u0011': {
               // repeat the op at iterStart between matchCount and matchMax times
               int matchCount;
               char matchMax;
               int iterStart;
               if ( opCode == '\n' ) {
                  matchCount = OpCodes.firstArg( program, tmp );
                  matchMax   = OpCodes.secondArg( program, tmp );
                  iterStart  = OpCodes.jumpOf( tmp ) + 2;
               } else if ( opCode == '\u0010' ) {
                  matchCount = 0;
                  matchMax   = (char) 0xffff;
                  iterStart  = OpCodes.jumpOf( tmp );
               } else {
                  matchCount = 1;
                  matchMax   = (char) 0xffff;
                  iterStart  = OpCodes.jumpOf( tmp );
               }  // end if
               char c2;
               int tmp1;
               if ( program[ next ] == '\u000e' ) {
                  // the following literal's first char must come next
                  c2   = program[ OpCodes.operandOf( next ) + 1 ];
                  tmp1 = 0;
               } else {
                  c2   = (char) 0xffff;
                  tmp1 = -1000;
               }  // end if
               this.cursor = pos;
               if ( nonGreedy ) {
                  // take the minimum first, then one more repeat at a time
                  if ( matchCount > 0 && consumeRun( iterStart, matchCount ) < matchCount )
                     return false;
                  while ( true ) {
                     if ( matchMax < matchCount && ( matchMax != '\uffff' || matchCount <= 0 ) )
                        return false;
                     if ( ( tmp1 == -1000 ||
                            this.cursor >= limit ||
                            this.input[ this.cursor ] == c2
                          )
                          && matchProgram( next ) ) return true;
                     this.cursor = pos + matchCount;
                     if ( consumeRun( iterStart, 1 ) == 0 ) break;
                     matchCount++;
                     this.cursor = pos + matchCount;
                  }  // end while
                  return false;
               }
               // take as many as possible, then back off
               int runLength = consumeRun( iterStart, matchMax );
               if ( matchCount < runLength && OpCodes.opTypes[ program[ next ] ] == '\u0004' &&
                    ( program[ next ] != '\u0005' || program[ next ] == '\u0006' ) )
                  matchCount = runLength;
               while ( runLength >= matchCount ) {
                  if ( ( tmp1 == -1000 ||
                         this.cursor >= limit ||
                         this.input[ this.cursor ] == c2
                       )
                       && matchProgram( next ) ) return true;
                  runLength--;
                  this.cursor = pos + runLength;
               }  // end while
               return false;
            }

            case '\u000b': {
               Node group = new Node();
               group.next = this.groupState;
               this.groupState = group;
               group.start  = this.lastSetGroup;
               group.end    = -1;
               group.depth  = OpCodes.firstArg( program, tmp );
               group.length = OpCodes.secondArg( program, tmp );
               group.value  = OpCodes.jumpOf( tmp ) + 2;
               group.line   = next;
               group.flag   = nonGreedy;
               group.column = -1;
               this.cursor = pos; // save restore point
               boolean match = matchProgram( next - 2 );   // the WHILEM node just before next
               this.groupState = group.next;
               return match;
            }

            case '\f': {
               if ( program[ next ] != '\f' ) {
                  next = OpCodes.jumpOf( tmp );
                  break;
               }
               // try each branch in turn
               int savedLast = this.lastSetGroup;
               do {
                  this.cursor = pos;
                  if ( matchProgram( OpCodes.jumpOf( tmp ) ) ) return true;
                  int k;
                  for ( k = this.lastSetGroup; k > savedLast; k-- ) {
                     groupEnds[ k ] = -1;
                  }
                  this.lastSetGroup = k;
               } while ( ( tmp = OpCodes.nextOp( program, tmp ) ) != -1 && program[ tmp ] == '\f' );
               return false;
            }

            case '\u000e': {
               // Match string
               int off = OpCodes.operandOf( tmp );
               char len = program[ off++ ];
               if ( program[ off ] != c ) return false;

               if ( inputEnd - pos < len ) return false;
               if ( len > 1 && !regionMatches( program, off, this.input, pos, len ) )
                     return false;
               pos += len;
               lastCharGotten = ( pos < limit );
               if ( lastCharGotten ) c = this.input[ pos ];
               else c = (char) 0xffff;
               break;
            }

            case '\u0012':
               if ( !lastCharGotten ) return false;
               if ( !OpCodes.isWordChar( c ) ) return false;
               pos++;
               lastCharGotten = ( pos < limit );
               if ( lastCharGotten ) c = this.input[ pos ];
               else c = (char) 0xffff;
               break;

            case '\u0013':
               if ( !lastCharGotten && pos >= inputEnd ) return false;
               if ( OpCodes.isWordChar( c ) ) return false;
               pos++;
               lastCharGotten = ( pos < limit );
               if ( lastCharGotten ) c = this.input[ pos ];
               else c = (char) 0xffff;
               break;

            case '\u0014':
            case '\u0015': {
               boolean wasWordChar;
               if ( pos == startPos ) {
                  wasWordChar = OpCodes.isWordChar( prevChar );
               } else {
                  wasWordChar = OpCodes.isWordChar( this.input[ pos-1 ] );
               }
               if ( ( wasWordChar == OpCodes.isWordChar( c ) ) == ( program[ tmp ] == '\u0014' ) )
                  return false;
               break;
            }

            case '\u0016':
               if ( !lastCharGotten && pos >= inputEnd ) return false;
               if ( !StringUtils.isWhitespace( c ) ) return false;
               pos++;
               lastCharGotten = ( pos < limit );
               if ( lastCharGotten ) c = this.input[ pos ];
               else c = (char) 0xffff;
               break;

            case '\u0017':
               if ( !lastCharGotten ) return false;
               if ( StringUtils.isWhitespace( c ) ) return false;
               pos++;
               lastCharGotten = ( pos < limit );
               if ( lastCharGotten ) c = this.input[ pos ];
               else c = (char) 0xffff;
               break;

            case '\u0018':
               if ( !CharProperties.isTab( c ) ) return false;
               pos++;
               lastCharGotten = ( pos < limit );
               if ( lastCharGotten ) c = this.input[ pos ];
               else c = (char) 0xffff;
               break;

            case '\u0019':
               if ( !lastCharGotten && pos >= inputEnd ) return false;
               if ( CharProperties.isTab( c ) ) return false;
               pos++;
               lastCharGotten = ( pos < limit );
               if ( lastCharGotten ) c = this.input[ pos ];
               else c = (char) 0xffff;
               break;

            case '\u001a': {
               //  Check capture group matches current input
               char group = OpCodes.firstArg( program, tmp );
               int from;
               if ( ( from = groupStarts[ group ] ) == -1 ) return false;
               if ( groupEnds[ group ] == -1 ) return false;
               if ( from != groupEnds[ group ] ) {
                  if ( this.input[ from ] != c ) return false;
                  int len = groupEnds[ group ] - from;
                  if ( ( pos + len ) > inputEnd ) return false;
                  if ( len > 1 &&
                       !regionMatches( this.input, from, this.input, pos, len )
                     ) return false;
                  pos += len;
                  lastCharGotten = ( pos < limit );
                  if ( lastCharGotten ) c = this.input[ pos ];
                  else c = (char) 0xffff;
               }
               break;
            }

            case '\u001b': {
               //  Save capture group start
               char group = OpCodes.firstArg( program, tmp );
               groupStarts[ group ] = pos;
               if ( group > groupTop ) groupTop = group;
               break;
            }

            case '\u001c': {
               //  Set end of capture group
               char group = OpCodes.firstArg( program, tmp );
               groupEnds[ group ] = pos;
               if ( group > lastSetGroup ) lastSetGroup = group;
               break;
            }

            case '\u001d':
               // following repeats take as few as possible
               nonGreedy = true;
               break;

            case '\u001e':
               if ( pos != startPos ) return true;
               break;

            case '\u001f':
               this.cursor = pos;
               if ( !matchProgram( OpCodes.jumpOf( tmp ) ) ) return false;
               break;

            case ' ':
               this.cursor = pos;
               if ( matchProgram( OpCodes.jumpOf( tmp ) ) ) return false;
               break;

            case '"': {
               Node group = this.groupState;
               int tmpA = group.end + 1;
               int tmp1;
               this.cursor = pos; // save restore point

               // no progress since the last repeat, just go on
               if ( pos == group.column ) { 
                  this.groupState = group.next;
                  tmp1 = this.groupState.end;
                  if ( matchProgram( group.line ) ) return true;
                  this.groupState.end   = tmp1;
                  this.groupState       = group;
                  return false;
               }
               if ( tmpA < group.depth ) {
                  group.end       = tmpA;
                  group.column    = pos;        // save last spot
                  if ( matchProgram( group.value ) )
                        return true;
                  group.end       = tmpA - 1;
                  return false;
               }
               if ( group.flag ) {
                  this.groupState = group.next;
                  tmp1 = this.groupState.end;
                  if ( matchProgram( group.line ) ) return true;
                  this.groupState.end   = tmp1;
                  this.groupState       = group;
                  if ( tmpA >= group.length ) return false;
                  this.cursor = pos;
                  group.end        = tmpA;
                  group.column     = pos;     // save last spot
                  if ( matchProgram( group.value ) )
                        return true;
                  group.end        = tmpA - 1;
                  return false;
               }
               if ( tmpA < group.length ) {
                  pushState( group.start );
                  group.end     = tmpA;              
                  group.column  = pos;      // save last spot
                  if ( matchProgram( group.value ) ) return true;
                  popState();
                  this.cursor = pos;
               }
               this.groupState = group.next;
               tmp1 = this.groupState.end;
               if ( matchProgram( group.line ) ) return true;
               group.end    = tmp1;
               this.groupState   = group;
               group.end    = tmpA - 1;
               return false;
            }

            case '#':
            case '$': {
               int off = OpCodes.operandOf( tmp );
               if ( c == 0xffff && lastCharGotten ) c = this.input[ pos ];
               if ( !matchesClass( c, program, off, opCode ) ) return false;
               if ( !lastCharGotten && pos >= inputEnd ) return false;
               pos++;
               lastCharGotten = ( pos < limit );
               if ( lastCharGotten ) c = this.input[ pos ];
               else c = (char) 0xffff;
               break;
            }

            default:
               break;
         }  // end switch opCode

      }  // end while (operation to exec)
      return false;
   }



   public final boolean match( Segment segment, Context context ) {
      boolean returnState;
      char[] text;

      if ( segment.limit > segment.end ) return false;

      subject = segment.text;
      Context temp = (Context) context;

      subject  = segment.text;
      if ( temp.isOpen ) {
         if ( segment.buffer == null ) {
            char[] newSubject = new char[ subject.length ];
            System.arraycopy( subject, 0, newSubject, 0, subject.length );
            
            int n = newSubject.length;

            // Make a lowercase version of the string
            char[] lowerCaseString = newSubject;
            char  current    = ' ';

            for ( int i = 0; i < n; i++ ) {
               if ( CharProperties.isLetterOrDigit( current = lowerCaseString[i] ) )
                  lowerCaseString[i] = CharProperties.toLowerChar( current );
            }

            segment.buffer = lowerCaseString;
         }
         text = segment.buffer;
      } else {
         text = subject;
      }

      noLimit = segment.mark;
      returnState = matchNode( temp, text,
                               segment.start, segment.end, segment.limit );
      if ( returnState ) {
         segment.setLimit( groupEnds[ 0 ] );
         segment.mark = groupEnds[ 0 ];
      } else {
         segment.setLimit( segment.end+1 );
      }

      noLimit = -100;

      return returnState;
   }
  


   public final MatchResult getResult() {
      int newOff;
      int end   = 0;

      if ( !hasMatch ) return null;
      if ( result == null ) {
         result   = new Match( groupCount + 1 );
         if ( groupEnds[ 0 ] > subject.length )
              throw new ArrayIndexOutOfBoundsException();
         result.offset = groupStarts[ 0 ];

         while ( groupCount >= 0 ) {
            if ( ( newOff = groupStarts[ groupCount ] ) >= 0 )
                  result.starts[ groupCount ] = newOff - result.offset;
            else
                  result.starts[ groupCount ] = -1;
            if ( ( newOff = groupEnds[ groupCount ] ) >= 0 ) {
               result.ends[ groupCount ] = newOff - result.offset;
               if ( newOff > end && newOff <= subject.length ) end = newOff;
            } else {
               result.ends[ groupCount ] = -1;
            } // end if

            groupCount--;
         } // end while

         result.text = new String( subject, groupStarts[ 0 ],
                                 end - groupStarts[ 0 ] );
         subject = null;
      } // end if

      return result;
   } // end of getResult

} // end of PatternMatcher class
