package ifs.fnd.util;

/**
 * A name and a value of a Message attribute.
 */
public class Attribute {

   public String name;
   public String value;

   public Attribute(String name, String value) {
      this.name = name;
      this.value = value;
   }
}
