/*
 * Lets a handler store and return a string-array definition.
 */
package ifs.fnd.log;

public interface IfsHandler {

    void setDefinition(String[] def);

    String[] getDefinition();

}
