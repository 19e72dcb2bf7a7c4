/*
 * Rebuilds an SQL or PL/SQL string token by token while collecting the tables, package procedures
 * and bind variables it uses, and throws FndException on listed forbidden PL/SQL words or
 * sequences. The constructor masks optimizer hints, then parse pulls classified tokens from
 * nextToken and appends each one to the output, writing '?' for a bind variable and the db prefix
 * before unqualified tables and package procedures; addHints then puts the hints back and shifts
 * the recorded offsets. nextToken and parse share context fields: paren depth, table-area flags, a
 * stack of table areas suspended by nested SELECT or TABLE, WITH clause state, and a small ring of
 * recent non-space tokens used for look-back. A static keyword table maps words to token types,
 * and non-positive types index the forbidden-sequence list. Results are read through the getters
 * once the constructor returns.
 */
package ifs.fnd.service;

import ifs.fnd.buffer.AutoString;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.SimpleStack;
import ifs.fnd.util.Str;

import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *  Collects information from SQL statements.
 *
 *  When done this class will contain the original SQL statement where every
 *  bind variable (:name) has been replaced by '?' and where the db prefix has
 *  been added to recognized tables and procedures. It will also contain
 *  informations about every identified 'table', 'procedure' and 'variable'.
 *
 *  Forbidden PL/SQL sequences are rejected with an exception.
 */
public class SQLRecognizer
{
   //===========================================================================
   //  Constants
   //===========================================================================

   private static final int EOF            = 1;
   /**
    * Token type codes stored in the type field; they also drive the switch in parse.
    */
   private static final int OTHER          = 3;
   
   private static final int STRING         = 4;
   private static final int ID             = 5;
   
   /**
    * Keyword types come from KEYWORD_TABLE and are all positive, which keeps them apart from the
    * non-positive codes given to the first word of a forbidden sequence.
    */
   private static final int SELECT         = 10;
   private static final int BEGIN_TA       = 11;
   private static final int END_TA         = 12;
   private static final int TABLE_FUNCTION = 13;
   private static final int JOIN           = 14;
   private static final int WITH           = 15;
   private static final int TABLE          = 20;
   private static final int PROCEDURE      = 21;
   private static final int VARIABLE       = 22;
   
   /**
    * One-character marker that stands in for each hint while the text is tokenized; addHints swaps
    * the markers back in order.
    */
   private static final String HIDDEN_HINT = String.valueOf((char)4);

   private static final String HINT_START = "/*+";
   private static final String HINT_END   = "*/";   

   private static final int HINT_START_LEN = HINT_START.length();
   private static final int HINT_END_LEN   = HINT_END.length();

   /**
    * Size of the ring of recent non-space tokens, so look-back reaches at most four tokens before
    * the current one.
    */
   private static final int NON_SPACE_TOKEN_BUFFER_SIZE = 5;

   //===========================================================================
   //  Attributes
   //===========================================================================

   // Current token
   private int    type;
   /**
    * What parse appends to the output; for TABLE and PROCEDURE it can hold a dotted name joined
    * from several tokens, with double quotes stripped.
    */
   private String value;
   
   private final SQLTokenizer tokenizer;
   private final String       dbPrefix;       // Set to the prefix that identifies objects of the current db

   // Information carriers
   private final StringBuilder         sql;
   /**
    * Upper-cased table names in the order found, without DUAL.
    */
   private final ArrayList<String>     tables;
   private final ArrayList<String>     variables;
   /**
    * Offset of each '?' in sql, at the same index as its name in variables; addHints moves them
    * when hints grow the text.
    */
   private final ArrayList<Integer>    variablePositions;
   private final ArrayList<String>     procedures;
   /**
    * Only outermost procedure calls; calls used inside another call's brackets hang below it as
    * procedureParams.
    */
   private final ArrayList<SQLProcedure> sqlProcedures;

   /**
    * Innermost procedure call whose end is not yet known, or null.
    */
   private SQLProcedure               currentProc;

   // Context info
   private boolean tableArea;
   /**
    * Paren depth at which the active FROM list began, or -1 when there is none.
    */
   private int     tableAreaParenLevel;
   /**
    * True when the next identifier is expected to be a table name, that is right after FROM, a
    * top-level comma or JOIN.
    */
   private boolean tablePosition;
   /**
    * Running count of recorded non-space tokens; the ring slot is this count modulo the buffer
    * size.
    */
   private int     nonSpaceTokenNr;
   private final int[]    nonSpaceTokenType  = new int[NON_SPACE_TOKEN_BUFFER_SIZE];
   private final String[] nonSpaceTokenValue = new String[NON_SPACE_TOKEN_BUFFER_SIZE];
   /**
    * Current bracket depth: raised on '(' and lowered only after ')' has been handled, so ')' is
    * judged at the level of its own '('.
    */
   private int     parenLevel;
   /**
    * Table areas suspended by a nested SELECT, TABLE or WITH, each kept with the depth at which it
    * is resumed.
    */
   private final SimpleStack<TableArea> taStack;
   /**
    * Depth just inside an EXTRACT( call, or 0; while set, FROM is not taken as the start of a
    * table list.
    */
   private int     extractParenLevel;
   /**
    * Field initializers run before the constructor body, so this null does not wipe what
    * removeHints stores.
    */
   private ArrayList<String> hints = null;

   private final Set<String>             globalQueryNames; // Names from DEFINE part of all active WITH clauses
   private final SimpleStack<WithClause> withStack;        // Keeps a WithClause record for each active WITH clause.
   private int     withParenLevel      = -1;               // parenLevel of the innermost active WITH clause
   private WithClause     currentWithClause;               // innermost WITH clause being recognized, or null

   private final Logger log    = LogMgr.getDatabaseLogger();
   private final Logger clsLog = LogMgr.getClassLogger(SQLRecognizer.class);


   //===========================================================================
   //  Construction
   //===========================================================================

   /**
    *  Parse the statement and identify the 'table' and 'procedure' items.
    *  @param sql      An SQL statement. May contain an Oracle command.
    *  @param dbPrefix A prefix that identifies objects of the current db, or null.
    *  @throws Exception if the statement violates some rules.
    */
   public SQLRecognizer( String sql, String dbPrefix ) throws Exception
   {
      // Logs the raw statement before any change.
      if (log.debug)  log.debug("Rocognizing SQL: '&1'", sql);
      
      this.dbPrefix = dbPrefix;
      // Hints must be masked before tokenizing so their text never reaches keyword or table
      // recognition.
      this.tokenizer  = new SQLTokenizer( removeHints(sql) );
      // Starts with no table area; tableAreaParenLevel becomes -1 so no ')' can match it.
      endTableArea();

      this.sql                = new StringBuilder();
      this.tables             = Util.newArrayList();
      this.variables          = Util.newArrayList();
      this.variablePositions  = Util.newArrayList();
      this.procedures         = Util.newArrayList();
      this.sqlProcedures      = Util.newArrayList();
      this.globalQueryNames   = Util.newHashSet();
      parenLevel              = 0;
      taStack                 = new SimpleStack<TableArea>();      
      withStack               = new SimpleStack<WithClause>();      
      currentProc             = null;

      // addHints has to follow parse: it needs the rebuilt text and the offsets parse recorded.
      parse();
      addHints();
   }
   
   
   private String removeHints( String sql )
   {
      int last = 0;
      int start = sql.indexOf(HINT_START);
      if (start<0)  return sql;
      
      StringBuilder buf = new StringBuilder(sql.length());
      while (start>=0)
      {
         int end = sql.indexOf(HINT_END,start+HINT_START_LEN);
         if (end<0)  break;  // Unmatched start, break.
         // A candidate whose body has an odd quote count is left in the text and not masked.
         if (isHint(sql,start+HINT_START_LEN,end))
         {
            buf.append(sql.substring(last,start));
            buf.append(HIDDEN_HINT);
            if (hints == null)  hints = new ArrayList<String>();
            hints.add( sql.substring(start,end+HINT_END_LEN) );
            last = end + HINT_END_LEN;
         }
         // Searching again after the end of the current candidate keeps comments from overlapping.
         start = sql.indexOf(HINT_START,end+HINT_END_LEN);
      }
      // last stays 0 only if no hint was masked; otherwise the tail after the final hint is added,
      // and this also happens when the loop stops at an unmatched opener.
      if (last>0)   buf.append(sql.substring(last));
      String s = (last==0 ? sql : buf.toString() );
      if (log.debug)  log.debug( "String to tokenize: '&1'", s );
      return s;
   }
   
   
   /**
    * True when the text between start and end holds an even number of both single and double
    * quotes.
    */
   private static boolean isHint( String sql, int start, int end )
   {
      return (Str.countChar(sql,start,end,'\'') % 2 == 0) &&   // If odd number of '
             (Str.countChar(sql,start,end,'"')  % 2 == 0);     // or "
   }
   
   
   /**
    * Each pass finds the first marker still left, so hints go back in the order they were taken
    * out. A marker is one character, so offsets past it grow by the hint length minus one: with a
    * 17-character hint at 7, a '?' at 20 moves to 36.
    */
   private void addHints()
   {
      if (hints == null)  return;
      if (log.debug)  log.debug( "SQL before replacement: '&1'", sql.toString() );
      for (String hint : hints)
      {
         // Only offsets strictly after the marker move; anything at or before it keeps its value.
         int pos = sql.indexOf(HIDDEN_HINT);
         sql.replace(pos,pos+1,hint);
         // Offsets recorded after the marker move by the length the hint adds.
         int delta = hint.length() - 1;
         for (int i = 0; i < variablePositions.size(); i++)
            if (variablePositions.get(i) > pos)  variablePositions.set(i, variablePositions.get(i) + delta);
         for (SQLProcedure proc : sqlProcedures)
            proc.shift(pos, delta);
      }
      if (log.debug)  log.debug("SQL after replacement: '&1'", sql.toString() );      
   }
   
   
   //===========================================================================
   //  Parsing
   //===========================================================================

   /**
    * Move to and classify next token.
    */
   private int nextToken() throws Exception
   {
      // Get token and determine its category (type)
      int token = tokenizer.nextToken();

      // Sets type and value for the next token and updates paren depth, table-area, EXTRACT and
      // WITH state as a side effect; parse reads the fields rather than the return value.
      switch (token)
      {
         case StreamTokenizer.TT_EOF:     // End of input
            type = EOF;
            value = null;
            break;
         
         case '\'':   // Quoted string
            value = tokenizer.getValue();
            type  = STRING;
            break;

         // parenLevel is raised before parse sees the '(', so handlers in parse already see the
         // inner depth.
         case '(':
            value = "(";
            type  = OTHER;

            parenLevel++;
            
            break;
   
         case ')':
            value = ")";
            // For "(SELECT a FROM t)" the inner FROM starts at depth 1, and the ')' arrives while
            // parenLevel is still 1, so it ends that table area.
            type  = (tableArea && tableAreaParenLevel == parenLevel ? END_TA : OTHER);
   
            // A suspended outer area pushed for this depth takes precedence. In "FROM (SELECT x
            // FROM t) a, b" the ')' restores the outer list with tablePosition false and becomes
            // OTHER, so "a" is taken as an alias and "b", after the comma, as a table.
            if (!taStack.empty() && parenLevel == taStack.peek().parenLevel)
            {
               if (clsLog.debug)  clsLog.debug("  Activate previously deactivated table area (paren_level = &1)", parenLevel);
               popTableArea();
               type = OTHER;
            }
            // The bracket that closes EXTRACT( re-enables FROM detection.
            if (parenLevel == extractParenLevel)
            {
               extractParenLevel = 0;
            }
            // Leaving the bracket level that held WITH ends that clause and drops its query names.
            if (parenLevel == withParenLevel)   // WITH clause ends
            {
               popWithClause();
            }
            parenLevel--;
            
            break;
   
         case ';':   // Statement separator.
            value = ";";
            type  = OTHER;
            // A statement separator always closes any open FROM list.
            endTableArea();
            break;
   
         case ':':   // Possible bind variable
         {
            // Looks past whitespace after ':'; a following identifier makes a bind variable,
            // anything else is rewound and the colon stays as text.
            tokenizer.mark();
            tokenizer.nextNonSpaceToken();
            String name = tokenizer.getValue();      // name of variable presumably
            if (IfsNames.isId(name))
            {
               value = name;
               type  = VARIABLE;
            }
            else  // This was no bind variable. Continue as if it was the colon.
            {
               tokenizer.reset();
               value = ":";
               type  = OTHER;
            }
            break;
         }
   
         default:
         {
            // Other positive codes are single characters, including whitespace, and pass through
            // as text.
            if (token > 0)  // Return as is.
            {
               value = "" + (char)token;
               type  = OTHER;
               break;
            }
   
            value = tokenizer.getValue();
            String valueWithoutDoubleQuotes = removeDoubleQuotes(value);
            type  = ID;
            // Keywords are matched in upper case before any table or procedure check, so a keyword
            // is never taken as a table name.
            Keyword keyword = KEYWORD_TABLE.get( value.toUpperCase() );
            if (keyword != null)
            {
               type  = keyword.type;
               // Non-positive types mark the first word of a forbidden sequence; the check either
               // throws or rewinds, and the word then continues as a plain identifier.
               if (type<=0)      // Is this the start of a forbidden sequence of tokens?
               {
                  checkForbiddenKeywordSequence();
                  type = ID;
               }
               break;
            }
            else if (tableArea && tablePosition)
            {
               // At a table position a word followed by '.' and a name becomes one TABLE value
               // "owner.name"; the tokenizer is rewound when no dot follows.
               tokenizer.mark();
               String owner = valueWithoutDoubleQuotes;

               // Possible table alias between table position and table name position.
               // This holds for the syntax
               // FROM <tab_ref> [<alias>] [,] (JOINs only!) <tab_ref> [<alias>] ...
               // However, we can ignore the problem and presume that the 'table' immediately
               // following the table position always is the real table name while those
               // following comma is always table aliases.

               if (tokenizer.nextNonSpaceToken() == '.')
               {
                  // A dot must be followed by a word, otherwise the statement is rejected.
                  if (tokenizer.nextNonSpaceToken() != StreamTokenizer.TT_WORD)   // Identifier expected
                  {
                     throw new FndException(
                                "FNDSQLTBID: Expecting table/view name but found: '&1'",
                                tokenizer.toString() );
                  }
                  value = owner + "." + removeDoubleQuotes(tokenizer.getValue());
                  type = TABLE;
                  break;
               }
   
               // Not schema-prefixed identifier, check if this is a query name defined in a WITH clause
               tokenizer.reset();
               // A name defined in an active WITH clause is not a real table, so it is neither
               // listed nor prefixed, and the table position is used up.
               if (globalQueryNames.contains(owner.toUpperCase()))
               {
                  type          = OTHER;
                  tablePosition = false;
                  break;
               }
               // A plain name at a table position, for example "t" in "FROM t", becomes a TABLE.
               type   = TABLE;
               value = owner;
               break;
            }
            else if (!IfsNames.isId(valueWithoutDoubleQuotes))
            {
               // Words that are not valid identifiers, for example numbers, are passed through as
               // OTHER.
               type = OTHER;
               break;
            }
      
            // Possible PLSQL procedure or package name.
            if (isIfsPlsqlPackageName(valueWithoutDoubleQuotes))
            {
               // Only package-style names can start a procedure call; "X_API.Do_It" becomes one
               // PROCEDURE value, while a package name without a following dot stays an ID.
               tokenizer.mark();
               String pkg = valueWithoutDoubleQuotes;
               if (tokenizer.nextNonSpaceToken() == '.')
               {
                  // After "pkg." a procedure name is required, otherwise the statement is
                  // rejected.
                  if (tokenizer.nextNonSpaceToken() != StreamTokenizer.TT_WORD)   // Identifier expected
                  {
                     throw new FndException(
                             "FNDSQLSXID: Expecting PL/SQL procedure name but found: '&1'",
                             tokenizer.toString() );
                  }
                  value = pkg + "." + removeDoubleQuotes(tokenizer.getValue());
                  type = PROCEDURE;
                  break;
               }
               tokenizer.reset();

               // Not package prefixed function -- So it's a local function,
               // which may be EXTRACT, MAX etc.
               type  = ID;
               value = pkg;
            }
            break;
         }
      }

      // Remember non space tokens
      if (token > 32 || token < 0)
      {
         // Only codes above 32 or negative are recorded, so whitespace never takes a slot in the
         // look-back ring.
         addNonSpaceToken();
      }

      if (clsLog.debug)
      {
         clsLog.debug("Token: {&1} &2:\t\"&3\"\t(&4,&5) tableArea=(&6,&7,&8)", 
                      parenLevel, tokenTypeName(type), value, tokenizer.getType(), tokenizer.getValue(),
                      tableArea, tableAreaParenLevel, tablePosition );
      }
      return type;
   }


   /**
    *  Return true if the name appears to be a package name in some IFS/Cust db.
    */
   private static boolean isIfsPlsqlPackageName( String name )
   {
      int len = name.length();
      if (len < 4)  return false;

      // Case-insensitive check of the last four characters: "Customer_API" yields "_API" and
      // matches, while names shorter than four characters never do.
      String suffix = name.substring(len-4).toUpperCase();
      return "_API".equals(suffix) ||
             "_RPI".equals(suffix) ||
             "_SYS".equals(suffix) ||
             "_CFP".equals(suffix) ||
             "_CLP".equals(suffix) ||
             "_ICP".equals(suffix);
   }


   /**
    * Strips one pair of surrounding double quotes; a value without both is returned as is.
    */
   private static String removeDoubleQuotes(String s)
   {
      if (s.startsWith("\"") && s.endsWith("\""))
            s = s.substring(1, s.length()-1);
      return s;
   }


   /**
    *  Parse the next sql part.
    */
   private void parse() throws Exception
   {
      // Loops until EOF; handlers may append the db prefix first, and then the token's own text is
      // appended at the end of each pass.
      for (;;)
      {
         nextToken();
   
         switch (type)
         {
            case EOF:
               closeParameterlessProcedure();
               return;
   
            case OTHER:
               // A comma at the list's own depth opens the next table slot; commas inside nested
               // brackets do not.
               if (tableArea && tableAreaParenLevel == parenLevel && ",".equals(value))
               {
                  tablePosition = true;
               }
               // Closing a call that has no brackets comes before the bracket bookkeeping so the
               // end is set before this token is appended.
               closeParameterlessProcedure();
               if (")".equals(value) && currentProc != null)
               {
                  // The ')' that brings the bracket count to zero ends the call; the end is taken
                  // as sql.length()+1 because the ')' has not been appended yet.
                  currentProc.setBrackets(currentProc.getBrackets()-1);
                  if (currentProc.getBrackets() == 0)
                  {
                     currentProc.setEnd(sql.length()+1);
                     currentProc = currentProc.parent;
                  }
               }
               // Brackets count only inside a call; the count is what tells its own closing ')'
               // apart from inner ones.
               if ("(".equals(value) && currentProc != null)
                  currentProc.setBrackets(currentProc.getBrackets()+1);
               break;
   
            case ID:
               closeParameterlessProcedure();
               // Notes where an EXTRACT( call begins so the FROM inside it is ignored.
               enterExtractFunction();
               break;               
               
            case BEGIN_TA:
               // FROM starts a table list only outside EXTRACT brackets.
               if (extractParenLevel == 0)  beginTableArea();
               closeParameterlessProcedure();
               break;

            case TABLE:
               if (tableArea && tablePosition)
               {
                  String uppname = value.toUpperCase();
                  // DUAL is neither listed nor prefixed.
                  if (!"DUAL".equals(uppname))
                  {
                     tables.add(uppname);
                     // Names that already carry an owner keep it and get no prefix.
                     if (uppname.indexOf('.') < 0)
                     {
                        appendDbPrefix();
                     }
                  }
                  tablePosition = false;
               }
               break;
   
            case END_TA:
               endTableArea();
               break;

            case PROCEDURE:
               procedures.add( value );
               // The prefix goes before the package name unless the previous non-space token is
               // '.', meaning an owner was written.
               if ( !hasDbPrefix() )  appendDbPrefix();
   
               // A call seen while another is open is recorded as its parameter, which builds the
               // nesting tree.
               if (currentProc == null)
               {
                  currentProc = new SQLProcedure(value, !tableArea, null );
                  sqlProcedures.add(currentProc);
               }
               else
               {
                  currentProc = currentProc.addProcedureParam(value, !tableArea);
               }
               // start is taken after any prefix, so it points at the package name itself.
               currentProc.setStart( sql.length() );
               break;
   
            case VARIABLE:
               variables.add(value);
               // Records the offset of the '?' before appending it; the name itself is never
               // written to the output.
               variablePositions.add(sql.length());
               sql.append("?");
               break;
   
            case JOIN:
               // JOIN opens a new table slot in the current list.
               if (tableArea)  tablePosition = true;
               closeParameterlessProcedure();
               break;
   
            case TABLE_FUNCTION:
               if (tableArea)
               {
                  if (clsLog.debug)  clsLog.debug("  Deactivate table area until end of nested table statement (paren_level = &1)", parenLevel);
                  // The list is suspended until the bracket after TABLE closes.
                  pushTableArea();
               }
               break;

            case SELECT:
               if (tableArea)
               {
                  if (clsLog.debug)  clsLog.debug("  Deactivate table area until end of nested select statement (paren_level = &1)", parenLevel);
                  pushTableArea();
               }
               // A SELECT at the WITH clause's own level is its main query and closes the define
               // phase, so later subqueries are not read as definitions.
               if (parenLevel == withParenLevel)
               {
                  if (clsLog.debug)  clsLog.debug("  Closing define phase of the current WITH clause (paren_level = &1)", parenLevel);
                  currentWithClause = null;
               }
               else if (currentWithClause !=null && parenLevel == withParenLevel +1)
               {
                  // A SELECT one level inside the WITH clause may follow "name AS (", which
                  // defines a query name.
                  String name = getQueryName();
                  if (name != null)   addQueryName(name);
               }
               break;

            case WITH:
               // WITH counts as a clause only at the start of the input or right after '('.
               if (isWithClause())
               {
                  pushWithClause();
                  if (tableArea)
                  {
                     if (clsLog.debug)  clsLog.debug("  Deactivate table area until end of corresponding select statement (paren_level = &1)", parenLevel);
                     pushTableArea();
                  }
               }
               break;
         }
         // Variables were already written as '?'.
         if (type != VARIABLE) sql.append(value);
      }
   }


   /**
    * Ends a call that has no brackets once any token other than '(' follows its name, and returns
    * to its parent call.
    */
   private void closeParameterlessProcedure()
   {
      // end==0 means not yet closed; bracks==0 means no open bracket of its own.
      if (currentProc != null && currentProc.bracks == 0 && currentProc.getEnd() == 0 && !"(".equals(value))
      {
         currentProc.setEnd(sql.length());
         currentProc = currentProc.parent;
      }
   }


   private void enterExtractFunction() throws Exception
   {
      if ("EXTRACT".equalsIgnoreCase(value))
      {
         tokenizer.mark();
         if (tokenizer.nextNonSpaceToken() == '(')
               extractParenLevel = parenLevel + 1;
         // Rewinds so the '(' is read again as a normal token and raises parenLevel.
         tokenizer.reset();
      }
   }


   /**
    *  Return true if the preceding non space token is '.'
    *  indicating that the identifier in value have a prefix.
    */
   private boolean hasDbPrefix()
   {
      // The ring holds the current token at -0, so -1 is the token just before the procedure name.
      String prev = getNonSpaceTokenValue(-1);
      if (clsLog.debug)  clsLog.debug("   hasDbPrefix(): prev='&1' &2", prev, showNonSpaceTokenBuffer());
      return ".".equals(prev);
   }


   private void appendDbPrefix()
   {
      // An empty or null prefix adds nothing.
      if ( Str.isEmpty(dbPrefix) )  return;
      sql.append( dbPrefix );
   }


   /**
    * Names token types for the debug log.
    */
   private static String tokenTypeName( int type )
   {
      switch (type)
      {
         case EOF:     return "EOF";
         case OTHER:   return "OTHER";
         case STRING:  return "STRING";
         case ID:      return "ID";
            
         case SELECT:  return "SELECT";
         case BEGIN_TA: return "BEGIN_TA";
         case END_TA:  return "END_TA";
         case TABLE_FUNCTION: return "TABLE_FUNCTION";
         case JOIN:    return "JOIN";
         case WITH:    return "WITH";
         case TABLE:   return "TABLE";
         case PROCEDURE: return "PROCEDURE";
         case VARIABLE:  return "VARIABLE";
            
         default:      return "Invalid Token Type: " + type;
      }
   }
   
   
   /**
    * Copies the list into a new array of exactly its size.
    */
   private String[] toStringArray( ArrayList<String> arr )
   {
      return arr.toArray(new String[arr.size()]);
   }   


   //===========================================================================
   //  Management of table areas.
   //===========================================================================

   private static class TableArea
   {
      int parenLevel;            // On par with the '(' that started the subselect
      int tableAreaParenLevel;   // Table area current at time of activation
   }
   
   
   /**
    * Leaves no active table list; -1 can never equal a real paren depth.
    */
   private void endTableArea()
   {
      tableArea           = false;
      tableAreaParenLevel = -1;
      tablePosition       = false;
   }
   
   
   /**
    * Opens a table list at the current depth with the next word expected to be a table.
    */
   private void beginTableArea()
   {
      tableArea           = true;
      tableAreaParenLevel = parenLevel;
      tablePosition       = true;
   }
   
   
   /**
    * Saves the current list's depth and turns table detection off until that depth is closed.
    */
   private void pushTableArea()
   {
      TableArea ta = new TableArea();
      // The parenLevel is not changed until the token is classified, which happens
      // after the start action.
      // If token is SELECT, we want to keep the same value of parenLevel,
      // otherwise the parenLevel will get incremented and we want
      // the incremented value.
      ta.parenLevel          = (type == SELECT ? parenLevel : parenLevel+1);
      ta.tableAreaParenLevel = this.tableAreaParenLevel;
      
      taStack.push( ta );
      if (clsLog.debug)  clsLog.debug("Pushed TableArea: parenLevel=&1 tableAreaParenLevel=&2", ta.parenLevel, ta.tableAreaParenLevel);
      
      endTableArea();
   }
   
   
   /**
    * Restores the outer list's depth; tablePosition stays false, so after "(...)" the next word is
    * taken as an alias.
    */
   private void popTableArea()
   {
      TableArea ta = taStack.pop();
      this.tableArea           = true;
      this.tableAreaParenLevel = ta.tableAreaParenLevel;
      this.tablePosition       = false;
   }


   //===========================================================================
   //  Management of WITH clauses.
   //===========================================================================

   private static class WithClause
   {
      int                parenLevel;     // Value of parenLevel when 'WITH' is seen
      Set<String>        queryNames;
   }
   
   
   /**
    * True when WITH is the first token or directly follows '('.
    */
   private boolean isWithClause()
   {
      String prev = getNonSpaceTokenValue(-1);
      if (clsLog.debug)  clsLog.debug("   isWithClause(): prev='&1' &2", prev, showNonSpaceTokenBuffer());
      return (prev==null) || "(".equals(prev);
   }


   /**
    * Starts tracking a WITH clause at the current depth; a second WITH while one is still in its
    * define phase is rejected.
    */
   private void pushWithClause() throws FndException
   {
      WithClause wc = new WithClause();
      wc.queryNames = Util.newHashSet();

      wc.parenLevel = parenLevel;
      this.withParenLevel = parenLevel;
      
      withStack.push(wc);
      if (currentWithClause == null)
      {
         currentWithClause = wc;
      }
      else   // There is already a WITH clause started at an outer level
      {
         // The clause was already pushed; the exception aborts the whole recognition.
         throw new FndException("FNDSQLNESTEDWITH: Nested WITH clause is not allowed");
      }
      if (clsLog.debug)  clsLog.debug("Pushed WithClause: withParenLevel=&1 globalQueryNames=&2", withParenLevel, globalQueryNames);
   }


   /**
    * Drops the names this clause defined and falls back to the depth of the next outer clause, or
    * -1.
    */
   private void popWithClause()
   {
      WithClause wc = withStack.pop();
      globalQueryNames.removeAll(wc.queryNames);
      this.withParenLevel = (withStack.empty() ? -1 : withStack.peek().parenLevel);
      if (clsLog.debug)  clsLog.debug("Poped WithClause: parenLevel=&1 globalQueryNames=&2", wc.parenLevel, globalQueryNames);
   }


   /**
    * Names are kept upper-case so the table-position lookup, which also upper-cases, matches
    * regardless of case.
    */
   private void addQueryName( String name )
   {
      name = name.toUpperCase();
      globalQueryNames.add(name);
      withStack.peek().queryNames.add(name);
      if (clsLog.debug)  clsLog.debug("Added &1 to globalQueryNames=&2", name, globalQueryNames );
   }


   //===========================================================================
   //  Management of non space tokens
   //===========================================================================

   private void addNonSpaceToken()
   {
      // Writes into slot count modulo five, overwriting the oldest entry once five tokens have
      // been seen.
      int ix = nonSpaceTokenNr % NON_SPACE_TOKEN_BUFFER_SIZE;
      nonSpaceTokenType[ix]  = type;
      nonSpaceTokenValue[ix] = value;
      nonSpaceTokenNr++;
   }


   /**
    *  Return the value of a recently occurred non space token.
    *  Get value pos positions from last inserted value.
    *  getNonSpaceTokenValue(-1) returns directly preceding token.
    */
   private String getNonSpaceTokenValue( int pos )
   {
      // pos is relative to the newest entry: with 7 tokens recorded, -1 reads token 6 (slot 0) and
      // -3 reads token 4 (slot 4); anything before the first token gives null.
      int nr = nonSpaceTokenNr - 1 + pos;
      return (nr < 0 ? null : nonSpaceTokenValue[nr % NON_SPACE_TOKEN_BUFFER_SIZE]);
   }


   /**
    *  Return the type of a recently occurred non space token.
    *  Get value pos positions from last inserted value.
    *  getNonSpaceTokenType(-1) returns type for directly preceding token.
    */
   private int getNonSpaceTokenType( int pos )
   {
      // Same indexing as getNonSpaceTokenValue, returning EOF before the first token.
      int nr = nonSpaceTokenNr - 1 + pos;
      return (nr < 0 ? EOF : nonSpaceTokenType[nr % NON_SPACE_TOKEN_BUFFER_SIZE]);
   }


   /**
    *  If the recognized tokens are <query name> 'AS' '(', and the query name
    *  is at the right query define position inside WITH clause, then return the
    *  name. Otherwise return null.
    */
   private String getQueryName()
   {
      // When called on SELECT: for "q AS ( SELECT" slot -1 is '(', -2 is AS and -3 is the ID q.
      if (      "(".equals(getNonSpaceTokenValue(-1)) &&
         "AS".equalsIgnoreCase(getNonSpaceTokenValue(-2)) && 
         (getNonSpaceTokenType(-3) == ID))
      {
         return removeDoubleQuotes(getNonSpaceTokenValue(-3));
      }
      return null;
   }


   /**
    * Debug view of all five ring slots in storage order, not in token order.
    */
   private String showNonSpaceTokenBuffer()
   {
      StringBuilder buf = new StringBuilder();
      buf.append(" NonSpaceTokenBuffer: nr=").append(nonSpaceTokenNr).append(" ix=").append(nonSpaceTokenNr%NON_SPACE_TOKEN_BUFFER_SIZE).append(" {");
      for (int i=0; i< NON_SPACE_TOKEN_BUFFER_SIZE; i++)
      {
         if (i>0)  buf.append(", ");
         String t = tokenTypeName(nonSpaceTokenType[i]);
         String v = nonSpaceTokenValue[i];
         buf.append(t).append(':').append(v);
      }
      buf.append("}");
      return buf.toString();
   }
   
   
   //===========================================================================
   //  Call back methods
   //===========================================================================

   public String getSQLText()
   {
      // Returns the rebuilt statement with '?' for variables, prefixes added and hints restored.
      String sql = this.sql.toString();
      if (log.debug)  log.debug("SQL text: &1", sql);
      return sql;
   }

   public String[]     getTables()     {return toStringArray(this.tables);}
   public String[]     getProcedures() {return toStringArray(this.procedures);}
   
   /**
    * Only outermost calls; nested ones are reached through getProceduralParams.
    */
   public SQLProcedure[] getSQLProcedure() {return sqlProcedures.toArray(new SQLProcedure[this.sqlProcedures.size()]);}
   public String[]     getVariables()  {return toStringArray(this.variables);}
   /**
    * Offset of the index-th '?' in getSQLText; an out-of-range index throws from the list.
    */
   public int          getVariablePosition(int index) {return this.variablePositions.get(index);}

      
   //===========================================================================
   //  Debugging
   //===========================================================================

   public static void main(String[] arg) throws Exception
   {
      // Reads the statement from the file named by the first argument and prints the results.
      String text = IoUtil.readFile(arg[0]);

      // Passing IFSAPP. as db prefix for test purposes.
      SQLRecognizer st = new SQLRecognizer(text, "IFSAPP.");

      debug( text );
      debug( "\nsql:\n" + st.getSQLText() );
      debug( "tables",     st.getTables() );
      debug( "procedures", st.getProcedures() );
      debug( "variables",  st.getVariables() );
   }


   private static void debug( String line )
   {
      IoUtil.stdoutln(line);
   }


   private static void debug(String head, String[] arr)
   {
      debug( "\n" + head + ":" );
      for (int i=0; i< arr.length; i++)  debug( "   " + arr[i] );
   }


   //===========================================================================
   //  Information element for keywords.
   //===========================================================================

   private static class Keyword 
   {
      /**
       * Only the token type is kept per keyword.
       */
      int    type;

      Keyword( String id, int type )
      {
         this.type = type;
      }
   }


   //===========================================================================
   //  Lexical tables
   //===========================================================================

   private static final Map<String,Keyword> KEYWORD_TABLE = new HashMap<>();


   /**
    * Words that open a FROM list.
    */
   private static final String[] BEGIN_OF_TABLE_AREA = { "FROM" };

   /**
    * Words that close a FROM list when seen at the list's own depth.
    */
   private static final String[] END_OF_TABLE_AREA   = { "WHERE",
                                                         "START", "CONNECT",
                                                         "GROUP", "UNION", "INTERSECT", "MINUS", "ORDER",
                                                         "FOR" };


   /**
    * Registering a word twice throws, which fails the static initialization of the class.
    */
   private static void add( String keyword, int type )
   {
      if (KEYWORD_TABLE.put(keyword, new Keyword(keyword, type)) != null)
      {
         throw new RuntimeException("Duplicate keyword " + keyword + " in keyword table");
      }
   }

   private static void add( String[] keys, int type )
   {
      for (int i=0; i< keys.length; i++)  add( keys[i], type );
   }


   /**
    * Runs after KEYWORD_TABLE is set up because static initializers run in text order.
    */
   static
   {
      add( BEGIN_OF_TABLE_AREA, BEGIN_TA );
      add( END_OF_TABLE_AREA,   END_TA );
      add( "SELECT", SELECT );
      add( "TABLE",  TABLE_FUNCTION );
      add( "JOIN",   JOIN );
      add( "WITH",   WITH );
   }


   //===========================================================================
   //  Fobidden sequences
   //===========================================================================

   private static int forbiddenIndex = 0;

   /**
    * At index i, the tokens that must follow the first word, or a CustomChecker, for the entry
    * registered with type -i.
    */
   private static final ArrayList<Object> forbiddenSequence = Util.newArrayList();


   /**
    * One procedure call in the output text, with its nested calls as children.
    */
   public class SQLProcedure
   {
      String                     name;
      ArrayList<SQLProcedure>    procedureParams;
      SQLProcedure               parent;
      /**
       * Offset of the package name in the output text.
       */
      int                        start;
      /**
       * Offset just past the call: after its closing ')' or after its name when it has no
       * brackets; 0 while still open.
       */
      int                        end;
      /**
       * Brackets opened inside this call and not yet closed.
       */
      int                        bracks;
      /**
       * Set when the call was seen outside a FROM list.
       */
      boolean                    inSelect;
   
      public SQLProcedure( String name, boolean inSelect, SQLProcedure parent )
      {
         this.name       = name;
         this.procedureParams  = Util.newArrayList();
         this.parent     = parent;
         this.inSelect   = inSelect;
         this.bracks     = 0;
      }
   
      /**
       * Creates a child call linked back to this one and returns it so it becomes the current
       * call.
       */
      private SQLProcedure addProcedureParam( String name, boolean bselect )
      {
         SQLProcedure param = new SQLProcedure( name, bselect, this );
         procedureParams.add(param);
         return param;
      }

      private void setStart( int start )    {this.start = start;}
      private void setEnd( int end )        {this.end = end;}
      private void setBrackets( int bracks ) {this.bracks = bracks;}

      /**
       * Moves start and end that lie after pos, in this call and all calls nested in it.
       */
      private void shift( int pos, int delta )
      {
         if (start > pos)  start += delta;
         if (end > pos)    end += delta;
         for (SQLProcedure param : procedureParams)
            param.shift(pos, delta);
      }
      private int getBrackets()             {return this.bracks;}
      
      public SQLProcedure[] getProceduralParams()  {return procedureParams.toArray(new SQLProcedure[procedureParams.size()]);}
      public String getName()              {return this.name;}
      public SQLProcedure getParent()      {return this.parent;}
      public int getStart()                 {return this.start;}
      public int getEnd()                   {return this.end;}
      public boolean isInSelect()           {return this.inSelect;}
   }

   
   /**
    *  Return true if the token sequence is considered to be ok.
    */
   static interface CustomChecker
   {
      /**
       * Returns false when the following tokens are forbidden; it may read ahead, and the caller
       * rewinds afterwards.
       */
      boolean check( SQLRecognizer recognizer ) throws Exception;
      String getErrorMessage();
   }


   /**
    * Registers a word whose follow-up is judged by code rather than by a fixed token list.
    */
   private static void addCustomCheck( String firstToken, CustomChecker checker )
   {
      // The word gets type -index so nextToken routes it to checkForbiddenKeywordSequence.
      add( firstToken, -forbiddenIndex );  // Register first token
      forbiddenSequence.add( checker );
      forbiddenIndex++;
   }


   private static void addForbiddenSequence( String[] seq )
   {
      add( seq[0], -forbiddenIndex );  // Register first token
      // Keeps only the tokens after the first word; a one-word entry stores an empty array and
      // rejects that word wherever it is read as a word token.
      String[] remainingTokens = new String[seq.length-1];
      System.arraycopy(seq, 1, remainingTokens, 0, seq.length-1);
      forbiddenSequence.add( remainingTokens );
      forbiddenIndex++;
   }


   static
   {
      // Must follow the declaration of forbiddenIndex and forbiddenSequence, since static
      // initializers run in text order.
      addForbiddenSequence( new String[] { "DBMS_SESSION", ".", "SET_ROLE" } );
      addForbiddenSequence( new String[] { "SET",    "ROLE" } );
      addForbiddenSequence( new String[] { "DBMS_SQL" } );
      addForbiddenSequence( new String[] { "EXECUTE", "IMMEDIATE" } );
      addForbiddenSequence( new String[] { "ALTER" } );

      addForbiddenSequence( new String[] { "LOGIN_SYS" } );
      addForbiddenSequence( new String[] { "DBMS_JAVA_TEST" } );

      addForbiddenSequence( new String[] { "DBMS_LOCK" } );
      addForbiddenSequence( new String[] { "DBMS_PIPE" } );
      addForbiddenSequence( new String[] { "DBMS_RANDOM" } );
      addForbiddenSequence( new String[] { "UTL_FILE" } );
      addForbiddenSequence( new String[] { "UTL_HTTP" } );
      addForbiddenSequence( new String[] { "UTL_SMTP" } );
      addForbiddenSequence( new String[] { "UTL_TCP" } );

      addForbiddenSequence( new String[] { "DBMS_DEBUG" } );
      addForbiddenSequence( new String[] { "DBMS_JOB" } );
      addForbiddenSequence( new String[] { "DBMS_RULE" } );

      addForbiddenSequence( new String[] { "DBMS_TRANSFORM" } );

      // Forbid the deferred transaction Oracle packages:
      addForbiddenSequence( new String[] { "DBMS_DEFER" } );
      addForbiddenSequence( new String[] { "DBMS_DEFERGEN" } );
      addForbiddenSequence( new String[] { "DBMS_DEFERGEN_AUDIT" } );
      addForbiddenSequence( new String[] { "DBMS_DEFERGEN_INTERNAL" } );
      addForbiddenSequence( new String[] { "DBMS_DEFERGEN_LOB" } );
      addForbiddenSequence( new String[] { "DBMS_DEFERGEN_PRIORITY" } );
      addForbiddenSequence( new String[] { "DBMS_DEFERGEN_RESOLUTION" } );
      addForbiddenSequence( new String[] { "DBMS_DEFERGEN_UTIL" } );
      addForbiddenSequence( new String[] { "DBMS_DEFERGEN_WRAP" } );
      addForbiddenSequence( new String[] { "DBMS_DEFER_ENQ_UTL" } );
      addForbiddenSequence( new String[] { "DBMS_DEFER_IMPORT_INTERNAL" } );
      addForbiddenSequence( new String[] { "DBMS_DEFER_INTERNAL_QUERY" } );
      addForbiddenSequence( new String[] { "DBMS_DEFER_INTERNAL_SYS" } );
      addForbiddenSequence( new String[] { "DBMS_DEFER_QUERY" } );
      addForbiddenSequence( new String[] { "DBMS_DEFER_QUERY_UTL" } );
      addForbiddenSequence( new String[] { "DBMS_DEFER_REPCAT" } );
      addForbiddenSequence( new String[] { "DBMS_DEFER_SYS" } );
      addForbiddenSequence( new String[] { "DBMS_DEFER_SYS_PART1" } );

      // OPEN is allowed except in the form OPEN cursor FOR followed by something other than
      // SELECT.
      addCustomCheck("OPEN",   new OpenForCustomChecker() );
   }        // End of static initialization block


   private static class OpenForCustomChecker implements CustomChecker
   {
      public boolean check( SQLRecognizer r ) throws Exception
      {
         // Reads the cursor name, skipping the ':' of a bind variable.
         int type = r.tokenizer.nextNonSpaceToken();
         if (type == ':')  type = r.tokenizer.nextNonSpaceToken();
         // Only a word-like token with a value is followed further; anything else after OPEN is
         // accepted.
         if (type <= 0 && r.tokenizer.getValue() != null)  // If Not EOF/signal
         {
            r.tokenizer.nextNonSpaceToken();
            // "OPEN c" followed by anything but FOR passes.
            if (!"FOR".equalsIgnoreCase(r.tokenizer.getValue()))  return true;   // ok
            r.tokenizer.nextNonSpaceToken();
            // "OPEN c FOR SELECT ..." passes, while "OPEN c FOR v_stmt" is rejected.
            return "SELECT".equalsIgnoreCase(r.tokenizer.getValue());   // Ok if "SELECT"
         }
         return true;   // ok
      }

      public String getErrorMessage()
      {
         return "FNDSQLFORBIDDEN_OPENFOR: Forbidden version of \"OPEN FOR\" statement rejected";
      }
   }


   private void checkForbiddenKeywordSequence() throws Exception
   {
      // The non-positive type encodes the index into forbiddenSequence.
      int ix = -type;
      // Marked before any read-ahead so every path that does not throw can rewind to the token
      // after the first word.
      tokenizer.mark();
      Object obj = forbiddenSequence.get(ix);

      if (obj instanceof CustomChecker)  // Follow custom rule
      {
         CustomChecker checker = (CustomChecker)obj;
         if (!checker.check(this))  throw new FndException( checker.getErrorMessage() );
         // Rewinds what the checker read so parsing resumes right after the first word.
         tokenizer.reset();
         return;
      }

      String[] seq = (String[])obj;
      for (int i=0; i < seq.length; i++)
      {
         String forbiddenToken = seq[i];
         int currentType = tokenizer.nextNonSpaceToken();
         // Single-character tokens become one-character strings so "." in a sequence can be
         // compared.
         String currentToken = (currentType > 0 ? String.valueOf((char)currentType) : tokenizer.getValue());
         // Any mismatch means the sequence is not present, so the word is allowed.
         if ( (forbiddenToken != null) &&
              (!forbiddenToken.equalsIgnoreCase(currentToken)) )
         {
            tokenizer.reset();
            return;
         }
      }
      // Every listed token matched, or there were none to match.
      tokenizer.reset();

      // Forbidden sequence found, throw exception
      AutoString stmt = new AutoString();
      stmt.append('"');
      stmt.append(value.toUpperCase());
      for (int i=0; i<seq.length; i++)
      {
         stmt.append(" ");
         stmt.append(seq[i]);
      }
      stmt.append('"');
      // The message shows the first word as written in upper case, followed by the listed tokens.
      throw new FndException( "FNDSQLFORBIDDEN: Forbidden PLSQL code rejected: " + stmt );
   }
}
