package email40.app.regex;

/**
 * Op codes of a compiled program and the helpers that walk it. A node is the op code, then the
 * distance to the next node (0: none; BACK counts backwards), then its operands.
 */
final class OpCodes {
    static final char END = 0, BOL = 1, MBOL = 2, SBOL = 3, EOL = 4, MEOL = 5, SEOL = 6, ANY = 7,
            SANY = 8, ANYOF = 9, CURLY = 10, CURLYX = 11, BRANCH = 12, BACK = 13, EXACTLY = 14,
            NOTHING = 15, STAR = 16, PLUS = 17, ALNUM = 18, NALNUM = 19, BOUND = 20, NBOUND = 21,
            SPACE = 22, NSPACE = 23, DIGIT = 24, NDIGIT = 25, REF = 26, OPEN = 27, CLOSE = 28,
            MINMOD = 29, GBOL = 30, IFMATCH = 31, UNLESSM = 32, SUCCEED = 33, WHILEM = 34,
            ANYOFUN = 35, NANYOFUN = 36, RANGE = 37, ALPHA = 38, BLANK = 39, CNTRL = 40,
            GRAPH = 41, LOWER = 42, PRINT = 43, PUNCT = 44, UPPER = 45, XDIGIT = 46, OPCODE = 47,
            NOPCODE = 48, ONECHAR = 49, ALNUMC = 50, ASCII = 51;

    /** The kind of each op code (the BOL, EOL, ANY, CURLY, BRANCH ... group it belongs to). */
    static final char[] opTypes = {
        END, BOL, BOL, BOL, EOL, EOL, EOL, ANY, ANY, ANYOF, CURLY, CURLY, BRANCH, BACK, EXACTLY,
        NOTHING, STAR, PLUS, ALNUM, NALNUM, BOUND, NBOUND, SPACE, NSPACE, DIGIT, NDIGIT, REF,
        OPEN, CLOSE, MINMOD, BOL, BRANCH, BRANCH, END, WHILEM, ANYOFUN, NANYOFUN, RANGE, ALPHA,
        BLANK, CNTRL, GRAPH, LOWER, PRINT, PUNCT, UPPER, XDIGIT, OPCODE, NOPCODE, ONECHAR,
        ALNUMC, ASCII
    };

    private OpCodes() {
    }

    /** Index of the first operand of the node at offset. */
    static int operandOf(int offset) {
        return offset + 2;
    }

    /** Index just past the node header at offset (the node nested in a loop or branch). */
    static int jumpOf(int offset) {
        return offset + 2;
    }

    static char firstArg(char[] program, int offset) {
        return program[offset + 2];
    }

    static char secondArg(char[] program, int offset) {
        return program[offset + 3];
    }

    /** Index of the node that follows the one at offset, or -1 when there is none. */
    static int nextOp(char[] program, int offset) {
        int distance = program[offset + 1];
        if (distance == 0) {
            return -1;
        }
        return program[offset] == BACK ? offset - distance : offset + distance;
    }

    static boolean isWordChar(char c) {
        return c == '_' || CharProperties.isSeparator(c);
    }
}
