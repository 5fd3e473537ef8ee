/*
 * Compiles by recursive descent into a growing char array of nodes, each an op, then a next offset
 * relative to the node, then any operands. alternation splits on '|', branch chains pieces, piece
 * wraps one atom in a repeat, and atom reads literals, escapes, classes and nested groups. Nodes
 * are emitted with offset 0 and linked afterwards by tail; quantifier nodes are put in front of an
 * already emitted atom by insert.
 */
package email40.app.regex;

/**
 * Compiles a Perl-style pattern into the program PatternMatcher runs: alternation, capturing
 * groups, character classes with ranges and \w \W \s \S \d \D, the escapes \b \B \n \r \t \f,
 * '.', '^', '$' and the quantifiers * + ? {n} {n,} {n,m}.
 */
public final class GrammarCompiler {
    private static final char MAGIC = '\u009c';
    /**
     * Open-ended max for CURLY and CURLYX; number() refuses counts of 0xFFFF or more, so a real
     * count never equals it.
     */
    private static final char UNBOUNDED = '\uffff';

    private CharScanner in;
    private char[] program;
    private int size;
    /**
     * Groups are numbered from 1 as each '(' is met; the total becomes Context.depth.
     */
    private int groups;

    public GrammarCompiler() {
    }

    public Context compile(String pattern) throws ParseException {
        in = new CharScanner(pattern.toCharArray());
        // Four chars per pattern char plus slack; emit doubles the array whenever it is full.
        program = new char[pattern.length() * 4 + 16];
        size = 0;
        groups = 0;
        emit(MAGIC);
        alternation(false);
        if (!in.isAtEnd()) {
            // alternation(false) stops at a ')' it does not own without consuming it, so "a)b"
            // leaves input behind and fails here.
            throw new ParseException("unmatched ) at " + in.getPos());
        }
        Context context = new Context();
        context.chars = new char[size];
        System.arraycopy(program, 0, context.chars, 0, size);
        context.depth = groups;
        context.lineStart = -1;
        program = null;
        return context;
    }

    private void emit(char c) {
        if (size == program.length) {
            char[] bigger = new char[size * 2];
            System.arraycopy(program, 0, bigger, 0, size);
            program = bigger;
        }
        program[size++] = c;
    }

    private int node(char op) {
        int at = size;
        emit(op);
        emit((char) 0);
        return at;
    }

    /** Puts a node with room for two operands in front of the node at 'at'. */
    private void insert(char op, int at, int min, int max) {
        int width = op == OpCodes.CURLY || op == OpCodes.CURLYX ? 4 : 2;
        for (int i = 0; i < width; i++) {
            emit((char) 0);
        }
        // Moves the block from at onward right by width; offsets inside it are relative, so they
        // still hold, provided no earlier node links into the moved block.
        System.arraycopy(program, at, program, at + width, size - width - at);
        program[at] = op;
        program[at + 1] = 0;
        if (width == 4) {
            program[at + 2] = (char) min;
            program[at + 3] = (char) max;
        }
    }

    /** Links the last node of the chain starting at p to target. */
    private void tail(int p, int target) {
        int next;
        // Follows next offsets until OpCodes.nextOp returns -1, so a chain can be extended from
        // its first node.
        while ((next = OpCodes.nextOp(program, p)) != -1) {
            p = next;
        }
        // Stores the distance, not the index: p=1 and target 7 store 6.
        program[p + 1] = (char) (target - p);
    }

    /** Parses branches separated by '|'; for a group, up to and over its ')'. */
    private int alternation(boolean group) throws ParseException {
        int number = 0;
        int start = -1;
        // A group starts with OPEN and its number, and ends below with CLOSE and the same number.
        if (group) {
            number = ++groups;
            start = node(OpCodes.OPEN);
            emit((char) number);
        }
        int branch = branch();
        if (start < 0) {
            start = branch;
        } else {
            tail(start, branch);
        }
        while (in.current() == '|' && !in.isAtEnd()) {
            in.next();
            tail(start, branch());
        }
        int end = node(group ? OpCodes.CLOSE : OpCodes.END);
        if (group) {
            emit((char) number);
        }
        tail(start, end);
        // Also ends each branch's own contents at the END or CLOSE node. For "a|b" after MAGIC:
        // BRANCH at 1, EXACTLY at 3, BRANCH at 7, EXACTLY at 9, END at 13; the BRANCH offsets
        // become 6 and 6, the EXACTLY ones 10 and 4.
        for (int p = start; p != -1; p = OpCodes.nextOp(program, p)) {
            if (program[p] == OpCodes.BRANCH) {
                tail(OpCodes.operandOf(p), end);
            }
        }
        if (group) {
            // Input running out before the ')' means an unclosed '('.
            if (in.isAtEnd() || in.current() != ')') {
                throw new ParseException("unmatched ( at " + in.getPos());
            }
            in.next();
        }
        return start;
    }

    private int branch() throws ParseException {
        int start = node(OpCodes.BRANCH);
        int chain = -1;
        while (!in.isAtEnd() && in.current() != '|' && in.current() != ')') {
            int latest = piece();
            if (chain >= 0) {
                tail(chain, latest);
            }
            chain = latest;
        }
        // An empty branch, as in "a|" or "()", still gets a NOTHING node.
        if (chain < 0) {
            node(OpCodes.NOTHING);
        }
        return start;
    }

    private int piece() throws ParseException {
        // Out-parameter: atom reports whether its node can take the simple STAR, PLUS or CURLY
        // forms.
        boolean[] simple = new boolean[1];
        int atom = atom(simple);
        char op = in.current();
        int min;
        int max;
        if (in.isAtEnd()) {
            return atom;
        } else if (op == '*') {
            min = 0;
            max = UNBOUNDED;
        } else if (op == '+') {
            min = 1;
            max = UNBOUNDED;
        } else if (op == '?') {
            min = 0;
            max = 1;
        } else if (op == '{' && isCurly()) {
            in.next();
            min = number();
            max = min;
            if (in.current() == ',') {
                in.next();
                max = in.current() == '}' ? UNBOUNDED : number();
            }
            if (max < min) {
                throw new ParseException("bad repeat at " + in.getPos());
            }
        } else {
            return atom;
        }
        in.next();
        if (simple[0] && op == '*') {
            insert(OpCodes.STAR, atom, 0, 0);
        } else if (simple[0] && op == '+') {
            insert(OpCodes.PLUS, atom, 0, 0);
        } else if (simple[0]) {
            insert(OpCodes.CURLY, atom, min, max);
        } else {
            // For a group or anchor, the operand chain is ended at WHILEM before CURLYX is
            // inserted in front; CURLYX's own offset is still 0 then, so the second tail makes
            // NOTHING its next.
            tail(atom, node(OpCodes.WHILEM));
            insert(OpCodes.CURLYX, atom, min, max);
            tail(atom, node(OpCodes.NOTHING));
        }
        // A quantifier right after another, as in "a**" or "a+?", is an error.
        if (in.current() == '*' || in.current() == '+' || in.current() == '?'
                || (in.current() == '{' && isCurly())) {
            throw new ParseException("nested repeat at " + in.getPos());
        }
        return atom;
    }

    /** True when a '{' at the current position starts {n}, {n,} or {n,m}. */
    private boolean isCurly() {
        // Looks ahead without consuming, so a '{' that fails, as in "{,2}" or "{x}", is read later
        // by atom as a literal.
        int i = 1;
        boolean digits = false;
        while (in.peekAt(i) >= '0' && in.peekAt(i) <= '9') {
            i++;
            digits = true;
        }
        if (in.peekAt(i) == ',') {
            i++;
            while (in.peekAt(i) >= '0' && in.peekAt(i) <= '9') {
                i++;
            }
        }
        return digits && in.peekAt(i) == '}';
    }

    private int number() throws ParseException {
        int value = 0;
        while (in.current() >= '0' && in.current() <= '9' && !in.isAtEnd()) {
            value = value * 10 + in.consume() - '0';
        }
        if (value >= UNBOUNDED) {
            throw new ParseException("repeat too large at " + in.getPos());
        }
        return value;
    }

    private int atom(boolean[] simple) throws ParseException {
        char c = in.consume();
        int at;
        simple[0] = true;
        switch (c) {
            case '^':
                simple[0] = false;
                return node(OpCodes.BOL);
            case '$':
                simple[0] = false;
                return node(OpCodes.EOL);
            case '.':
                return node(OpCodes.ANY);
            case '[':
                return charClass();
            case '(':
                simple[0] = false;
                return alternation(true);
            case '*':
            case '+':
            case '?':
                // A quantifier with nothing before it; the reported position points back at the
                // quantifier.
                throw new ParseException("nothing to repeat at " + (in.getPos() - 1));
            case '\\':
                if (in.isAtEnd()) {
                    throw new ParseException("trailing \\");
                }
                c = in.consume();
                char op = classOp(c);
                // Class escapes and \b \B become bare op nodes; other escapes fall through as
                // literals, so "\." matches '.'.
                if (op != 0) {
                    return node(op);
                }
                if (c == 'b' || c == 'B') {
                    return node(c == 'b' ? OpCodes.BOUND : OpCodes.NBOUND);
                }
                c = escaped(c);
                break;
            default:
                break;
        }
        // Each literal is its own EXACTLY node of length 1, so "ab" yields two chained nodes.
        at = node(OpCodes.EXACTLY);
        emit((char) 1);
        emit(c);
        return at;
    }

    /** The op of \w \W \s \S \d \D, or 0. */
    private static char classOp(char c) {
        switch (c) {
            case 'w': return OpCodes.ALNUM;
            case 'W': return OpCodes.NALNUM;
            case 's': return OpCodes.SPACE;
            case 'S': return OpCodes.NSPACE;
            case 'd': return OpCodes.DIGIT;
            case 'D': return OpCodes.NDIGIT;
            default: return 0;
        }
    }

    private static char escaped(char c) {
        switch (c) {
            case 'n': return '\n';
            case 'r': return '\r';
            case 't': return '\t';
            case 'f': return '\f';
            default: return c;
        }
    }

    /** A [...] class after its '[': single chars, ranges and class escapes, ended by END. */
    private int charClass() throws ParseException {
        int at;
        if (in.current() == '^' && !in.isAtEnd()) {
            in.next();
            at = node(OpCodes.NANYOFUN);
        } else {
            at = node(OpCodes.ANYOFUN);
        }
        // first lets a ']' right after '[' or '[^' be a member, as in "[]a]".
        boolean first = true;
        while (first || in.current() != ']') {
            if (in.isAtEnd()) {
                throw new ParseException("unmatched [");
            }
            first = false;
            char c = in.consume();
            if (c == '\\') {
                c = in.consume();
                char op = classOp(c);
                if (op != 0) {
                    emit(OpCodes.OPCODE);
                    emit(op);
                    continue;
                }
                c = escaped(c);
            }
            // A '-' starts a range only if neither ']' nor the end follows it, so "[a-]" holds 'a'
            // and '-'.
            if (in.current() == '-' && in.peekAt(1) != ']' && in.getPos() + 1 < in.length()) {
                in.next();
                char hi = in.consume();
                if (hi == '\\') {
                    hi = escaped(in.consume());
                }
                // "[z-a]" fails here; "[a-z]" emits RANGE 'a' 'z'.
                if (hi < c) {
                    throw new ParseException("bad range at " + in.getPos());
                }
                emit(OpCodes.RANGE);
                emit(c);
                emit(hi);
            } else {
                emit(OpCodes.ONECHAR);
                emit(c);
            }
        }
        in.next();
        // Members sit inline after the class node's op and offset, closed by END.
        emit(OpCodes.END);
        return at;
    }
}
