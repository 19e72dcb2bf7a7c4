package ifs.fnd.util;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The objects of this class are used to represent messages in a general
 * message format. This is a kind of text message format where one or more
 * attributes are preceded by a header.
 * <br><br>
 * A message begins with a header line followed by one or more
 * attribute lines.
 * <dl>
 *  <dd> !&lt;string or nothing&gt;
 *  <dd> $&lt;attribute name&gt;=&lt;string&gt;
 *  <dd> $&lt;attribute name&gt;=&lt;string&gt;
 *  <dd> ...
 *  <dd> $&lt;attribute name&gt;=
 *  <dd> +&lt;string&gt;
 *  <dd> -&lt;string&gt;
 *  <dd> +&lt;string&gt;
 *  <dd> .
 * </dl>
 * <p>
 * The last line is an optional terminator that can be used when the message
 * is part of a frame. The single character '.' means simply that the
 * definition of this message has ended, and the message can be processed.
 * <br><br>
 * A line beginning with '+' continues the value of the current attribute
 * on the same line. A line beginning with '-' continues the value of the
 * current attribute on a new line (a CR LF pair is inserted before the text).
 * Lines beginning with '#', a space or a tab are ignored.
 * <br><br>
 * Here is a code example using a message object:
 * <pre>
 * ...
 * Message msg = new Message();
 * msg.setHeader("Greetings");
 * msg.addAttribute("Name", Ctx.getCurrentUser());
 * msg.addAttribute("Goodbye", "See you again");
 * String strFormatted = msg.format();
 * System.out.println("Message size is: " + msg.length());
 * if (msg.moveAttribute("Name",textMsg)) {
 *    System.out.println("Attribute 'Name' is moved.");
 *    System.out.println("Header of original message is: "+msg.getHeader());
 *    System.out.println("Header of new text message is: "+textMsg.getHeader());
 * }
 * ...
 * </pre>
 */
public class Message {


   /** The header line without '!' character */
   private String              head = null;
   /** Names of attributes vector */
   private Vector<String>      attributeName = new Vector<>();
   /** Values of the attributes vector, corresponding to the attributeName
    * names.
    */
   private Vector<String> attributeValue = new Vector<>();


   /**
    * Creates a message object with no header and attributes.
    */
   public Message() {
   }

   /**
    * Creates a message object from the given text.
    * @param textBuffer the text of the message to parse.
    * @throws InvalidMessageFormatException
    */
   public Message(String textBuffer) throws InvalidMessageFormatException, IOException {
      this();
      parse(textBuffer);
   }


   /**
    * Reads a file with the given name and returns the message object containing
    * the information read from the file.<br>
    * It is actually a factory method and returns the Message object that represents
    * the message contained in the text file {@code filename}.
    * @param filename name of the file to read from.
    * @throws InvalidMessageFormatException
    * @throws IOException
    * @return the Message object that represents the message contained in the file
    */
   public static Message parseFile(String filename) throws InvalidMessageFormatException, IOException {
      String msg = IoUtil.readUtf8File(filename);
      return new Message(msg);
   }

   /**
    * Returns true if there are no attributes and the header is either null or empty string.
    */
   public boolean isEmpty() {
      // A header of "" still counts as empty.
      return Str.isEmpty(head) && attributeName.isEmpty();
   }


   /**
    * Returns true if the attribute is found, or false otherwise.
    *  @param name attribute name
    */
   public boolean existAttribute(String name) {
      // Names are compared with equals and are case-sensitive. Only the first match counts, since
      // addAttribute does not check for duplicates.
      return attributeName.indexOf(name) >= 0;
   }

   /**
    * Adds a new attribute with the specified name and value to the message
    * object. The attribute name must be unique in this object.
    * <p>
    * @param name the name of the attribute to add (must be unique).
    * @param value the value of the attribute
    */
   public void addAttribute(String name, String value) {
      // Names and values are kept as parallel vectors. Every add and remove must touch both at the
      // same index.
      attributeName.addElement(name);
      attributeValue.addElement(value);
   }

   /**
    * Adds a new attribute with the specified name and value to the message
    * object. The attribute name must be unique in this object.
    * The numeric value is converted to a string.
    * <p>
    * @param name the name of the attribute to add (must be unique).
    * @param value the value of the attribute
    */
   public void addAttribute(String name, int value) {
      addAttribute(name, String.valueOf(value));
   }

   /**
    * Adds a new attribute with the specified name and value to the message
    * object. The attribute name must be unique in this object.
    * The time value is converted to a string.
    * <p>
    * @param name the name of the attribute to add (must be unique).
    * @param value the value of the attribute
    */
   public void addAttribute(String name, Time value) {
      addAttribute(name, value.toString());
   }

   /**
    * Adds a new attribute with the specified name and value to the message
    * object. The attribute name must be unique in this object.
    * The boolean value is converted to the string "true" or "false".
    * <p>
    * @param name the name of the attribute to add (must be unique).
    * @param value the value of the attribute
    */
   public void addAttribute(String name, boolean value) {
      addAttribute(name, String.valueOf(value));
   }

   /**
    * Concatenates the given string to the end of the attribute value.
    * If the attribute not exist then it is added.
    * <p>
    * @param name the name of the attribute to add (must be unique).
    * @param value the value of the attribute
    */
   public void concatAttribute(String name, String value) {
      int i = attributeName.indexOf(name);
      if (i < 0)
	 addAttribute(name, value);
      else
	 attributeValue.setElementAt(attributeValue.elementAt(i) + value, i);
   }

   /**
    * Appends the given string to the end of the attribute value adding
    * "\n" as line separator.
    * If the attribute not exist then it is added.
    * <p>
    * @param name the name of the attribute to add (must be unique).
    * @param value the value of the attribute
    */
   public void appendAttribute(String name, String value) {
      int i = attributeName.indexOf(name);
      if (i < 0)
	 addAttribute(name, value);
      else
	 attributeValue.setElementAt(attributeValue.elementAt(i) + "\n" + value, i);
   }

   /**
    * Sets the value of the attribute with the given name to
    * specified value in this message object.
    * If the attribute not exist then it is added.
    * <p>
    * @param name name of the attribute
    * @param value the new value of the attribute
    */
   public void setAttribute(String name, boolean value) {
      setAttribute(name, String.valueOf(value));
   }

   /**
    * Sets the header of this message object
    * <p>
    * @param head the new header of this message
    */
   public void setHeader(String head) {
      this.head = head;
   }

   /**
    * Sets the value of the attribute with the given name to
    * specified value in this message object.
    * If the attribute not exist then it is added.
    * Method always succeeds.
    * <p>
    * @param name name of the attribute
    * @param value the new value of the attribute
    */
   public void setAttribute(String name, String value) {
      int i = attributeName.indexOf(name);
      if (i < 0)
	 addAttribute(name, value);
      else
	 attributeValue.setElementAt(value, i);
   }

   /**
    * Sets the value of the attribute with the given name to
    * specified value in this message object.
    * If the attribute does not exist then it is added.
    * Method always succeeds.
    * The numeric value is converted to a string.
    * <p>
    * @param name name of the attribute
    * @param value the new value of the attribute
    */
   public void setAttribute(String name, int value) {
      setAttribute(name, String.valueOf(value));
   }

   /**
    * Sets the value of the attribute with the given name to
    * specified value in this message object.
    * If the attribute does not exist then it is added.
    * Method always succeeds.
    * The time value is converted to a string.
    * <p>
    * @param name name of the attribute
    * @param value the new value of the attribute
    */
   public void setAttribute(String name, Time value) {
      setAttribute(name, value.toString());
   }


   /**
    * Returns the string value of the attribute with
    * the specified name.
    * <p>
    * @param name  the name of the attribute to find.
    * @throws AttributeNotFoundException
    */
   public String getStringAttribute(String name) throws AttributeNotFoundException {
      int i = attributeName.indexOf(name);
      if (i < 0)
	 throw new AttributeNotFoundException(name);
      return attributeValue.elementAt(i);
   }

   /**
    * Returns the boolean value of the attribute with the given name. 
    * If the string value is <code>true</code> this method returns <code>true</code>;
    * otherwise it returns <code>false</code>.
    * <p>
    * @param name  the name of the attribute to find.
    * @throws AttributeNotFoundException if the attribute does not exist in the message
    */
   public boolean getBooleanAttribute(String name) throws AttributeNotFoundException {
      // The value must be exactly "true", matched case-sensitively. Any other value, including
      // "TRUE", gives false.
      return getStringAttribute(name).equals("true");
   }

   /**
    * Returns the time stamp value of the attribute with the given name.
    * <p>
    * @param name  the name of the attribute to find.
    * @throws AttributeNotFoundException
    * @throws ParseException
    */
   public Time getTimeAttribute(String name) throws AttributeNotFoundException, ParseException {
      return new Time(getStringAttribute(name));
   }

   /**
    * Returns the int value of the attribute with
    * the specified name.
    * <p>
    * @param name  the name of the attribute to find.
    * @throws AttributeNotFoundException
    */
   public int getIntAttribute(String name) throws AttributeNotFoundException {
      // A non-numeric value throws NumberFormatException, which findAttribute does not catch.
      return Integer.parseInt(getStringAttribute(name));
   }

   /**
    * Gets the first line of this message object without '!' character.
    */
   public String getHeader() {
      return head;
   }

   /**
    * Gets all the attributes in an array of Attribute objects.
    */
   public Attribute[] getAttributes() {
      int size = attributeName.size();
      Attribute attributes[] = new Attribute[size];
      for (int i = 0; i < size; i++) {
	 attributes[i] = new Attribute(attributeName.elementAt(i),
				       attributeValue.elementAt(i));
      }
      return attributes;
   }

   /**
    * This method works in the same way as the standard getBooleanAttribute
    * method, but if the attribute does not exist
    * in this object no exception is thrown by this method. Instead this method
    * returns the specified default value.
    * <p>
    * Use this method only if you really want to use a default value when
    * an attribute does not exist. If you think that the message is wrongly
    * formatted and you can not expect the attribute to be there always use
    * standard getBooleanAttribute instead.
    * <p>
    * @param name  the name of the attribute to find.
    * @param defaultValue  the default value to be used if the attribute does not exist.
    */
   public boolean findAttribute(String name, boolean defaultValue) {
      try {
         return getBooleanAttribute(name);
      }
      catch (AttributeNotFoundException e) {
         return defaultValue;
      }
   }

   /**
    * This method works in the same way as the standard getStringAttribute
    * method, but if the attribute does not exist
    * in this object no exception is thrown by this method. Instead this method
    * returns the specified default value.
    * <p>
    * Use this method only if you really want to use a default value when
    * an attribute does not exist. If you think that the message is wrongly
    * formatted and you can not expect the attribute to be there always use
    * standard getStringAttribute instead.
    * <p>
    * @param name  the name of the attribute to find.
    * @param defaultValue  the default value to be used if the attribute does not exist.
    */
   public String findAttribute(String name, String defaultValue) {
      try {
         return getStringAttribute(name);
      }
      catch (AttributeNotFoundException e) {
         return defaultValue;
      }
   }

   /**
    * This method works in the same way as the standard getIntAttribute
    * method, but if the attribute does not exist
    * in this object no exception is thrown by this method. Instead this method
    * returns the specified default value.
    * <p>
    * Use this method only if you really want to use a default value when
    * an attribute does not exist. If you think that the message is wrongly
    * formatted and you can not expect the attribute to be there always use
    * standard getIntAttribute instead.
    * <p>
    * @param name  the name of the attribute to find.
    * @param defaultValue  the default value to be used if the attribute does not exist.
    */
   public int findAttribute(String name, int defaultValue) {
      try {
         return getIntAttribute(name);
      }
      catch (AttributeNotFoundException e) {
         return defaultValue;
      }
   }

   /**
    * This method works in the same way as the standard getTimeAttribute
    * method, but if the attribute does not exist
    * in this object no exception is thrown by this method. Instead this method
    * returns the specified default value. However if the attribute exists
    * but is in an invalid time format a ParseException would be thrown.
    * <p>
    * Use this method only if you really want to use a default value when
    * an attribute does not exist. If you think that the message is wrongly
    * formatted and you can not expect the attribute to be there always use
    * standard getTimeAttribute instead.
    * <p>
    * @param name  the name of the attribute to find.
    * @param defaultValue  the default value to be used if the attribute does not exist.
    */
   public Time findAttribute(String name, Time defaultValue) throws ParseException {
      try {
         return getTimeAttribute(name);
      }
      catch (AttributeNotFoundException e) {
         return defaultValue;
      }
   }

   /**
    * Removes this attribute name and value. Returns false if this message
    * contains no such attribute.
    * <p>
    * @param name the name of the attribute to be removed.
    */
   public boolean removeAttribute(String name) {
      int i = attributeName.indexOf(name);
      if (i < 0)
	 return false;
      attributeName.removeElementAt(i);
      attributeValue.removeElementAt(i);
      return true;
   }

   /**
    * This method reads a message from a text string and puts in this message
    * object.
    * <p>
    * @param textBuffer the text to parse.
    * @throws IOException
    * @throws InvalidMessageFormatException if the message contains error that
    * makes it impossible to continue
    */
   public final void parse(String textBuffer) throws IOException, InvalidMessageFormatException {      
      parse(textBuffer, true);
   }



   /**
    * This method reads a message from a text string and puts in this message
    * object.
   * <p>
   * @param textBuffer the text to parse.
    * @param logging setting this parameter to true will log contents of textBuffer
    * parameter at debug level.
    * @throws IOException
    * @throws InvalidMessageFormatException if the message contains error that
    * makes it impossible to continue
   */
   public final void parse(String textBuffer, boolean logging) throws IOException, InvalidMessageFormatException {      

      String name  = null;
      String value = null;

      // Parsed attributes are added after any already held. A repeated name is stored again, not
      // merged, and lookups by name return the first one.
      BufferedReader in = new BufferedReader(new StringReader(textBuffer));
      Logger log = LogMgr.getFrameworkLogger();
      while (true) {
         String line = in.readLine();
	 if ( line == null )
	    break;
         if (logging && log.debug) {
            log.debug(line);
         }
	 // Text after a lone "." is never read. The terminator itself has already been logged above.
	 if (".".equals(line))
	    break;
	 if (line.length() > 0) {
	    switch (line.charAt(0)) {
	       case '!' : {
		  // Each '!' line replaces the header, so the last one wins.
		  setHeader(line.substring(1));
		  break;
	       }
	       case '$' : // new attribute
	       {
		  // An attribute is stored only when the next '$' line or the end of input is reached,
		  // because '+' and '-' lines may still extend it.
		  if ( name != null )
		     addAttribute(name, value);
		  int pos = line.indexOf('=');
		  if (pos < 0)
		     throw error(line, "'=' missing");
		  // A '$' line whose '=' comes straight after it, as in "$=x", has an empty name.
		  if (pos == 1)
		     throw error(line, "Missing attribute name");
		  name  = line.substring(1, pos);
		  value = line.substring(pos + 1);
		  break;
	       }
	       case '+':  // continue same attribute at same line
	       {
		  if (name == null)
		     throw error(line, "Value without attribute name");
		  value = (value == null ? "" : value) + line.substring(1);
		  break;
	       }
	       case '-':  // continue same attribute at next line
	       {
		  if (name == null)
		     throw error(line, "Value without attribute name");
		  // A '-' line inserts "\r\n", while appendAttribute joins with "\n" alone.
		  value = (value == null ? "" : value) + "\r\n" + line.substring(1);
		  break;
	       }
	       case '#':  // comment
	       case ' ':
	       case '\t': // ignored line
		  break;
	       default :  // invalid first character
		  throw error(line, "Invalid first character");
	    }
	 }
      }
      // This adds the attribute still open when input ends or the terminator is met.
      if (name != null)
	 addAttribute(name, value);
      if (logging && log.debug) {
         log.debug("[End-Of-Message]\n");
      }
   }



   /**
    * This method formats the this message object according to the Message Format
    * and returns the formatted string.
    */
   public String format() {
      String newLine = "\n";

      // A message with an empty header and no attributes is formatted as the empty string, not as
      // a lone "!".
      if (isEmpty())
	 return "";

      StringBuilder buffer = new StringBuilder();
      buffer.append("!");
      // A null header is written as a bare "!" line.
      if (head != null)
	buffer.append(head);
      buffer.append(newLine);

      if (!attributeName.isEmpty()) {
	 Enumeration<String> n = attributeName.elements();
	 Enumeration<String> v = attributeValue.elements();
	 while (n.hasMoreElements()) {
	    buffer.append("$").append(n.nextElement()).append("=");
	    // A null value is written as an empty value.
	    String val = Str.nvl(v.nextElement(), "");
	    if (val.length() == 0)
	       buffer.append(newLine);
	    else {
               String line = "";
               boolean first = true;
               // Delimiters are returned as tokens so that each "\n" ends one output line. A "\r"
               // is dropped, so a "\r\n" pair from a parsed '-' line and a plain "\n" from
               // appendAttribute both come out as one '-' continuation line.
               StringTokenizer t = new StringTokenizer(val, "\r\n", true);
               while (t.hasMoreTokens()) {
                  String token = t.nextToken();
                  switch (token) {
                     case "\r":
                        break;
                     case "\n":
                        // Only the first line of a value goes right after '='. Each later line is
                        // written with '-', which parse turns back into "\r\n".
                        buffer.append(first ? "" : "-").append(line).append(newLine);
                        line = "";
                        first = false;
                        break;
                     default:
                        line = token;
                  }
               }
               if (line.length() > 0)
                   buffer.append(first ? "" : "-").append(line).append(newLine);
	    }
	 }
      }
      return buffer.toString();
   }


   /**
    * Formats this message into Message Format and returns an array of Strings with
    * maximum length defined by the maxLength parameter.
    * @param maxLength the maximum length of each string
    * @throws Exception
    */     
   public String[] format(int maxLength) throws Exception {
      String nl = "\n";
      Vector<String> v = new Vector<>();
      // The tokenizer skips empty lines. Each part holds whole lines, each ending in "\n".
      StringTokenizer big = new StringTokenizer(format(), nl);
      StringBuilder buf = new StringBuilder(maxLength);

      while (big.hasMoreTokens()) {
	 String line = big.nextToken();

	 // A single line that with its newline is longer than maxLength cannot be placed in any part.
	 if (line.length()+nl.length() > maxLength)
	    throw error(line, "Too long line. Cannot format into String array.");

	 // The line is appended together with its newline. When it would overflow, the part built so
	 // far is closed first.
	 if ((buf.length()+line.length()+nl.length()) <= maxLength)
	    buf.append(line).append(nl);
	 else {
	    v.add(buf.toString());
	    buf.setLength(0);
	    buf.append(line).append(nl);
	 }
      }
      if (buf.length() > 0) {
	 v.add(buf.toString());
      }
      String[] result = new String[v.size()];
      v.copyInto(result);
      return result;
   }


   /**
    * Moves the attribute name given to the message into.
    * Returns true if the move was successful, otherwise it returns false.
    * @param name Name of the attribute
    * @param into Message in which attribute is to be put.
    */
   public boolean moveAttribute(String name, Message into) {
      int i = attributeName.indexOf(name);
      if (i < 0)
	 return false;
      // The default is never used, since the name was found above. The value must be read before
      // removeAttribute deletes it.
      String value = findAttribute(name, "");
      removeAttribute(name);
      // The target gets a new entry even if it already holds this name.
      into.addAttribute(name, value);
      return true;
   }


   /**
    * Gets total attribute count in this message. 
    */
   public int countAttributes() {
      return attributeName.size();
   }



   /**
    * Returns the length of this message in a formatted form.
    */
   public int length() {
      // The 2 is the '!' and the newline of the header line, and each attribute adds 3 for '$',
      // '=' and its newline. For example, header "Hi" with attribute A="xy" gives 4 + 6 = 10,
      // matching "!Hi\n$A=xy\n".
      int len = 2 + Str.length(head);
      Enumeration<String> n = attributeName.elements();
      Enumeration<String> v = attributeValue.elements();
      while (n.hasMoreElements()) {
         String name = n.nextElement();
         String value = v.nextElement();
         len += Str.length(name) + Str.length(value) + 3;
      }
      return len;
   }


   /**
    * Splits this message into multiple messages objects if it is larger
    * than the given maximum length.
    * The header of the original message is used for the new messages.
    * If a single attribute does not fit into a message of the given
    * maximum length an exception is thrown.
    * @param maxLength The maximum length of any message returned by this
    * method. The limit is given in the formatted version of this message.
    */
   public Message[] split(int maxLength) throws Exception {
      Vector<Message> vector = new Vector<>();
      Message msg = null;
      int len = 0;
      int count = countAttributes();

      // A message with a header but no attributes is not empty, yet the loop below never runs, so
      // such a message also yields an empty array.
      if (isEmpty())
	 return new Message[0];

      // The index advances only when an attribute is placed. An attribute that does not fit closes
      // the current part and is tried again in a fresh part, which starts again at the header
      // size. For example, with maxLength 10 and header "Hi" (4), "$A=xy" (6) fills a part to 10.
      // Then "$B=z" (5) would make 15, so a new part starts at 4 + 5 = 9.
      for (int i = 0; i < count; ) {
	 if ( msg == null ) {
	    msg = new Message();
	    msg.setHeader(head);
	    len = 2 + Str.length(head);
	 }
	 String name = attributeName.elementAt(i);
	 String value = attributeValue.elementAt(i);
	 len = len + Str.length(name) + Str.length(value) + 3;
	 if ( len <= maxLength )  {
	    msg.addAttribute(name, value);
	    i++;
	 } else {
	    // An attribute that overflows a part holding nothing but the header can never fit, so
	    // retrying it would loop forever.
	    if ( msg.countAttributes() == 0 )
	       throw new Exception("Message.split(): Too large attribute");
	    vector.add(msg);
	    msg = null;
	 }
      }
      if ( msg != null )
	 vector.add(msg);

      if (vector.size() > 0) {
	 Message[] msgarr = new Message[vector.size()];
	 vector.copyInto(msgarr);
	 return msgarr;
      } else
	 return new Message[0];
   }


   /**
    * Replaces macro references within the attribute values of this message.
    * A macro reference is the begin character followed by the name of another
    * attribute, optionally terminated by the end character. A doubled begin
    * character stands for the begin character itself.
    * @param beginChar the character starting a macro reference
    * @param endChar the optional character ending a macro reference
    */
   public void replaceMacroReferences(char beginChar, char endChar) throws Exception {
      String name;
      String val;
      int size = attributeName.size();
      for (int i = 0; i < size; i++) {
         name = attributeName.elementAt(i);
         val = attributeValue.elementAt(i);
         val = replaceMacros(name, val, beginChar, endChar);
         // Values are replaced in place in list order. A reference to an earlier attribute
         // therefore reads its already replaced value.
         attributeValue.setElementAt(val, i);
      }
   }

   /**
    * This returns value with every reference replaced by the expanded value of the named
    * attribute. The names are resolved against this message, and an unknown name throws
    * AttributeNotFoundException. For example, with begin '&' and end ';', X="a&Y;b" and Y="1" give
    * "a1b", and "&&" gives "&".
    */
   private String replaceMacros(String name, String value, char beginChar, char endChar) throws Exception {
      StringBuilder buf = new StringBuilder();
      int len = value.length(), i = 0;
      while (i < len) {
         int j = value.indexOf(beginChar, i);
         String macroName;
         if (j < 0) {
            // A value with no begin character is returned unchanged, and nothing is logged.
            if (i == 0)
               return value; //optimize for simple case
            else {
               buf.append(value.substring(i));
               i = len;
            }
         } else if (j + 1 < len && value.charAt(j + 1) == beginChar) {
            buf.append(value.substring(i, j));
            buf.append(beginChar);
            i = j + 2;
         } else {
            // After the increment, j points just past the begin character. A name must start with
            // a letter, and the reported position is this index.
            if (++j >= len || !Character.isLetter(value.charAt(j)))
               throw new Exception("Invalid first character of macro reference in '" + value + "' at position " + j);
            int k;
            for (k = j; k < len && isIdCharacter(value.charAt(k)); k++);
            macroName = value.substring(j, k);
            // Only a direct self-reference is detected here.
            if (name.equals(macroName))
               throw new Exception("Recursive macro reference in '" + value + "' at position " + j);
            String macroValue = getStringAttribute(macroName);
            // Since j was advanced, j - 1 is the begin character, so this copies the text before
            // the reference.
            buf.append(value.substring(i, j - 1));
            buf.append(replaceMacros(macroName, macroValue, beginChar, endChar));
            i = k;
            // The end character is optional and is consumed only when it directly follows the
            // name.
            if (i < len && value.charAt(i) == endChar)
               i++;
         }
      }
      Logger log = LogMgr.getFrameworkLogger();
      if(log.debug) {
         log.debug("replaced macros: '&1' -> '&2'", value, buf.toString());
      }
      return buf.toString();
   }
   private boolean isIdCharacter(char ch) {
      return ch == '_' || Character.isLetterOrDigit(ch);
   }


   /**
    * Writes this message to a file with the given file name.
    * <p>
    * @param filename the name of the file to be created
    * @throws Exception if an error occurs
    */
   public void save(String filename) throws Exception {
      IoUtil.writeFile(filename, format());
   }

   // -----------------------------------------------------------
   // Private methods
   // -----------------------------------------------------------

   /*
     Creates an error according to the message format rules.
    */
   private InvalidMessageFormatException error(String line, String msg) {
      return new InvalidMessageFormatException(msg + "\nin line:\n" + line);
   }

   /**
    * Returns this message in its formatted text form.
    */
   @Override
   public String toString() {
      return format();
   }


}
