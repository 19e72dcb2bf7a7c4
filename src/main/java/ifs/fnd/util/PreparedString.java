package ifs.fnd.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>PreparedString</code> class is used when the same string has to be built many
 * times but with different values for the same variables. The pattern given to the
 * constructor may contain variable references like <code>:valVar</code> (the variable
 * operator followed by the variable name). A doubled variable operator stands for the
 * operator itself.
 * <pre>
 * PreparedString query = new PreparedString("SELECT * FROM T WHERE C=:valVar");
 * query.setValue("valVar", "a");
 * String stmt = query.toString(); // "SELECT * FROM T WHERE C=a"
 * </pre>
 * Variables without a value are left out of the result, unless variables are kept
 * (see {@link #keepVariables(boolean)}), in which case the variable reference is put back.
 */
public final class PreparedString 
{
	//===================================================================
	// Private classes
	//===================================================================
	
	private static class Variable
	{
		public String name;
		public int index;
		public String value;

		public Variable(String vname, String value, int index) {
			name = vname;
			this.value = value;
			this.index = index;
		}
	}
	
	//===================================================================
	//  Variables
	//===================================================================
	private StringBuilder pattern;
	private List<Variable> variables=new ArrayList<>();
	private boolean keepVars;
	private char variableOperator;
	
	//===================================================================
	//  Constructor
	//===================================================================
	/**
	 * Creates a new PreparedString from the given pattern using ':' as variable operator.
	 */
	public PreparedString(String pattern)
	{
		this(pattern, false, ':');
	}
	
	public PreparedString(String pattern, boolean keepVariables)
	{
		this(pattern, keepVariables, ':');
	}
	
	public PreparedString(String pattern, char variableOp)
	{
		this(pattern, false, variableOp);
	}
	
	public PreparedString(String pattern, boolean keepVariables, char variableOp)
	{
		this.pattern = new StringBuilder(pattern);
		this.variableOperator = variableOp;
		keepVariables(keepVariables);
		parsePattern();
	}

	/**
	 * Returns an array with all variable names.
	 */
	public String[] getVariableNames()
	{
		int i = 0;
		String[] result = new String[variables.size()];
		for(Iterator<Variable> itr = variables.iterator(); itr.hasNext();) {
			result[i++] = itr.next().name;
		}
		return result;
	}
	/** 
	 * Returns the character used as variable operator.
	 */
	public char getVariableOperator()
	{
		return variableOperator;
	}

	/**
	 * Returns true if references to variables without a value are kept in the
	 * result of <code>toString()</code>.
	 */
	public boolean keepVariables()
	{
		return keepVars;
	}
	
	/**
	 * Sets a boolean flag indicating if references to variables without a value
	 * have to be kept in the result of <code>toString()</code>.
	 * @param on true to keep the variable references, false to leave them out.
	 */
	public void keepVariables(boolean on)
	{
		keepVars = on;
	}
	/*
	 * Scans the pattern for variables and saves them aside to add their value to this
	 * PreparedString instance when the value is set by setValue().
	 * Character sequences like this are considered variables:
	 * :myPattern
	 * 
	 * The variable operator and the variable name are removed from the pattern;
	 * the position of the variable is recorded.
	 */
	private void parsePattern()
	{
		// The loop stops one character early because each check looks at index + 1. An operator in
		// the last position is handled after the loop.
		int index;
		for(index = 0; index < pattern.length() - 1; index++) {
			if(pattern.charAt(index) == variableOperator) {
				if(pattern.charAt(index + 1) == variableOperator) {
					// the variable op is escaped so it is just copied; the loop's step passes it
					pattern.deleteCharAt(index);
				} else {
					// The operator and the name are cut out of the pattern. The recorded index is
					// where the value goes in the shortened pattern. For example, "C=:v AND ::x"
					// leaves the pattern "C= AND :x" with v at index 2.
					pattern.deleteCharAt(index);
					int index2 = index;
					while((index2 < pattern.length() && validVarChar(pattern.charAt(index2))))
						index2++;

					String varName = pattern.substring(index, index2);
					// An operator followed by a character that cannot start a name is dropped, and
					// no variable is recorded.
					if(varName != null && varName.length() > 0) {
						variables.add(new Variable(varName, null, index));
					}
					pattern.delete(index, index2);
					// The character that followed the name now stands at index: look at it next.
					index--;
				}
			}
		}
		// remove a lone operator at the very end of the pattern; the loop passes an escaped one and
		// then ends beyond the last character
		if(index == pattern.length() - 1 && pattern.charAt(index) == variableOperator)
			pattern.deleteCharAt(index);
	}
	
	/** 
	 * Sets the value of a variable.
	 * @param name The name of the variable to set the value for.
	 * @param value The new value.
	 */
	public void setValue(String name, String value)
	{
		// Every reference to the name gets the value; an unknown name is ignored without error.
		for(Variable v : variables) {
			if(v.name.equals(name)) v.value = value;
		}
	}
	/** 
	 * Builds the string from the pattern and the variable values.
	 * @return a String with all defined values set.
	 * @see #keepVariables
	 * @see #setValue
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(pattern.toString());
		Variable v=null;
		int offset = 0;
		for(Iterator<Variable> itr = variables.iterator(); itr.hasNext();) {
			v = itr.next();
			// A null value counts as unset.
			if(v.value != null) {
				// Variables are stored in ascending index order. The offset counts characters
				// already inserted, so each later index still points at its place in the growing
				// result. With v="5", the example above gives "C=5 AND :x".
				result.insert(v.index+offset, v.value);
				offset += v.value.length();
			} else if(keepVars) {// no value set: put the variable reference back
				result.insert(v.index+offset, variableOperator);
				offset++;
				result.insert(v.index+offset, v.name);
				offset += v.name.length();
			}
		}
		return result.toString();
	}
	
	private boolean validVarChar(char c)
	{
		// Besides letters, digits and '_', a '-' also continues a name.
		return Character.isLetter(c) || Character.isDigit(c) || c == '_' || c == '-';
	}
}
