package org.galteza.pdf2;

import java.io.IOException;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;

/**
 * Splits PDF bytes into tokens: numbers, keywords, names ("/Type"), literal strings with their
 * parentheses ("(text)"), hexadecimal strings ("&lt;48&gt;") and the delimiters "&lt;&lt;",
 * "&gt;&gt;", "[", "]", "{" and "}". Comments are skipped as white space. The lexer reads straight
 * from its stream, so after each token the stream stands just past it.
 */
final class PdfLexer {

    private final BackedInputStream in;
    private final ByteBuffer token = new ByteBuffer();

    PdfLexer(BackedInputStream in) {
        this.in = in;
    }

    static boolean isWhitespace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
    }

    BackedInputStream getInputStream() {
        return in;
    }

    int tell() {
        return (int)in.tell();
    }

    void seek(int pos) throws IOException {
        in.seek(pos);
    }

    void close() throws IOException {
        in.close();
    }

    /**
     * Skip white space and comments, leaving the stream at the next byte of a token or at its
     * end.
     */
    void skipWhitespace() throws IOException {
        int c;
        while ((c=in.read()) >= 0) {
            if (c == '%') {
                while ((c=in.read()) >= 0 && c != '\r' && c != '\n');
            } else if (!isWhitespace(c)) {
                in.seek(in.tell()-1);
                return;
            }
        }
    }

    /**
     * Read the next token. The buffer returned is reused by the next call, so a caller that keeps
     * a token copies it.
     * @return the token, or null at the end of the stream
     */
    ByteBuffer nextToken() throws IOException {
        skipWhitespace();
        token.setLength(0);
        int c = in.read();
        if (c < 0) {
            return null;
        }
        token.append(c);
        if (c == '(') {
            int depth = 1;
            while (depth > 0 && (c=in.read()) >= 0) {
                token.append(c);
                if (c == '\\') {
                    if ((c=in.read()) >= 0) {
                        token.append(c);
                    }
                } else if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
            }
        } else if (c == '<' || c == '>') {
            int c2 = in.read();
            if (c2 == c) {
                token.append(c2);
            } else if (c == '<') {
                for (c=c2;c >= 0 && c != '>';c=in.read()) {
                    token.append(c);
                }
                token.append('>');
            } else if (c2 >= 0) {
                in.seek(in.tell()-1);
            }
        } else if (c == '/' || !isDelimiter(c)) {
            while ((c=in.read()) >= 0) {
                if (isWhitespace(c) || isDelimiter(c)) {
                    in.seek(in.tell()-1);
                    break;
                }
                token.append(c);
            }
        }
        return token;
    }
}
