package ifs.fnd.service;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SQLTokenizer
{
  private static final int TOKEN_BUFFER_SIZE = 100;
  private static final char HIDDEN_NL = '\u0001';
  private static final char HIDDEN_CR = '\u0002';
  private static final char BACK_SH = '\u0003';
  private StreamTokenizer tokenizer;
  private StringReader reader;
  private int type;
  private String value;
  private String[] bufValue;
  private int[] bufType;
  private int filePos;
  private int bufPos;
  private int markPos;
  private int tokenNr;
  private int lastDoubleQuotedTokenNr;
  private static final Set<String> ALT_QUOTING_SET = new HashSet<String>();

  static
  {
    ALT_QUOTING_SET.add("NQ");
    ALT_QUOTING_SET.add("Nq");
    ALT_QUOTING_SET.add("nQ");
    ALT_QUOTING_SET.add("nq");
    ALT_QUOTING_SET.add("Q");
    ALT_QUOTING_SET.add("q");
  }


  public SQLTokenizer(String aString)
  {
    // hide line breaks and backslashes from the tokenizer
    aString = aString.replace('\n', HIDDEN_NL).replace('\r', HIDDEN_CR).replace('\\', BACK_SH);
    reader = new StringReader(aString);
    tokenizer = new StreamTokenizer(reader);
    tokenizer.resetSyntax();
    tokenizer.wordChars('a', 'z');
    tokenizer.wordChars('A', 'Z');
    tokenizer.wordChars(160, 255);
    tokenizer.commentChar('/');
    tokenizer.quoteChar('"');
    tokenizer.quoteChar('\'');
    tokenizer.slashStarComments(true);
    tokenizer.lowerCaseMode(false); // retain case of strings
    tokenizer.wordChars('0', '9');
    tokenizer.wordChars('_', '_');
    tokenizer.wordChars('$', '$');
    tokenizer.wordChars('#', '#');
    tokenizer.ordinaryChar('/');
    bufValue = new String[TOKEN_BUFFER_SIZE];
    bufType = new int[TOKEN_BUFFER_SIZE];
  }


  public int nextToken()
    throws Exception
  {
    if (bufPos < filePos)
    {
      int pos = (bufPos % TOKEN_BUFFER_SIZE);
      value = bufValue[pos];
      type = bufType[pos];
      bufPos++;
      return type;
    }
    nextTokenFromStream();
    int pos = (filePos % TOKEN_BUFFER_SIZE);
    bufValue[pos] = value;
    bufType[pos] = type;
    filePos++;
    bufPos++;
    return type;


  }

  private int nextTokenFromStream()
    throws Exception
  {
    tokenizer.nextToken();
    tokenNr++;
    value = tokenizer.sval;
    type = tokenizer.ttype;
    // Line feeds and CR are special characters so we add this special handling to be able to use them
    // in PL/SQL strings
    if (value != null)
    {
      if (value.indexOf(HIDDEN_NL) >= 0)
      {
        value = value.replace(HIDDEN_NL, '\n');
      }
      if (value.indexOf(HIDDEN_CR) >= 0)
      {
        value = value.replace(HIDDEN_CR, '\r');
      }
      if (value.indexOf(BACK_SH) >= 0)
      {
        value = value.replace(BACK_SH, '\\');
      }
    }
    switch (type)
    {
    case HIDDEN_NL:
      type = '\n';
      break;
    case HIDDEN_CR:
      type = '\r';
      break;
    case BACK_SH:
      type = '\\';
      break;
    case '\'':
      value = (char)type + value + (char)type;
      break;
    case '"':
      if (lastDoubleQuotedTokenNr + 1 == tokenNr && lastDoubleQuotedTokenNr > 0)
      {
        throw new FndException("FNDSQLIDSEQ: Invalid sequence of double quoted identifiers: ...\"&1\"", value);
      }
      lastDoubleQuotedTokenNr = tokenNr;
      if (value.length() == 0)
      {
        throw new FndException("FNDSQLEMPTYID: Invalid empty double quoted identifier: \"\"");
      }
      value = (char)type + value + (char)type;
      type = StreamTokenizer.TT_WORD;
      break;
    case '-':
      tokenizer.nextToken();
      if (tokenizer.ttype == '-')
      {
        skipToEol();
      }
      else
      {
        tokenizer.pushBack();
      }
      break;
    default:

    }
    if (type == StreamTokenizer.TT_WORD && value != null && value.length() <= 2 && ALT_QUOTING_SET.contains(value))
    {
      tokenizer.nextToken();
      if (tokenizer.ttype == '\'')
      {
        throw new FndException("FNDSQLALTQUOTING: Alternative quoting mechanism not allowed: &1'", value);
      }
      else
      {
        tokenizer.pushBack();
      }
    }
    return type;

  }



  public int nextNonSpaceToken()
    throws Exception
  {
    int tt;
    do
    {
      tt = nextToken();
    } while (tt >= 0 && tt <= ' ');
    return tt;
  }


  public String getValue()
  {
    return value;
  }


  public int getType()
  {
    return type;
  }


  public void mark()
  {
    markPos = bufPos;
  }


  public void unmark()
  {

  }


  public void reset()
  {
    if (markPos <= filePos - TOKEN_BUFFER_SIZE)
    {
      throw new RuntimeException("SQLTokenizer cannot reset() because of buffer overflow: markPos=" + markPos + " filePos=" + filePos +
                                 " bufLen=" + TOKEN_BUFFER_SIZE + " buf=" + Arrays.asList(Arrays.copyOfRange(bufValue, 0, TOKEN_BUFFER_SIZE)));
    }
    bufPos = markPos;
  }


  public String toString()
  {
    return (value != null ? value : String.valueOf((char)type));
  }

  /**
   * Helper method which manually skips characters until end-of line.
   */
  private void skipToEol()
    throws IOException
  {
    while (true)
    {
      tokenizer.nextToken();
      value = tokenizer.sval;
      type = tokenizer.ttype;
      switch (type)
      {
      case StreamTokenizer.TT_EOF:
        return;
      case HIDDEN_NL:
        type = '\n';
        return;
      case HIDDEN_CR:
        type = '\r';
        return;
      }
    }
  }
}
