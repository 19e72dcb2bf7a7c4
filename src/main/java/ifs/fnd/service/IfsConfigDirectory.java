/*
 * Resolves the configuration directory once, when the single instance is built at class load, and
 * offers static checks and file openers for it. The fndext.configDir property is used when it
 * names an existing directory; otherwise fndext.home and fndext.instance give
 * home/instance/<instance>/conf. If neither resolves, configDir stays null: isDefined and
 * fileExists return false and the openers throw FileNotFoundException.
 */
package ifs.fnd.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class IfsConfigDirectory
{
   /**
    * Built during class initialization, so later changes to the properties have no effect.
    */
   private static final IfsConfigDirectory CONFIG_DIR = new IfsConfigDirectory();

   private File configDir;

   static public boolean isDefined() {
      return CONFIG_DIR.configDir != null;
   }

   static public boolean fileExists(String fileName) {
      return (CONFIG_DIR.configDir == null) ? false : new File(CONFIG_DIR.configDir, fileName).exists();
   }

   static public File getDirectory() throws FileNotFoundException {
      if (CONFIG_DIR.configDir == null)
         throw new FileNotFoundException("IFS config directory is not defined. Missing or invalid system properties fndext.configDir or fndext.home and fndext.instance?");
      return CONFIG_DIR.configDir;
   }

   static public InputStream openInputStream(String fileName) throws IOException {
      return new FileInputStream(new File(getDirectory(), fileName));
   }

   static public Reader openReader(String fileName) throws IOException {
      // Decodes the file as UTF-8 rather than the platform default charset.
      return new BufferedReader(new InputStreamReader(new FileInputStream(new File(getDirectory(), fileName)), "UTF-8"));
   }

   private IfsConfigDirectory() {
      final String cfgDir = IfsConstants.IFS_CONFIG_DIR;
      if (!isEmpty(cfgDir)) {
         final File dir = new File(cfgDir);
         if (dir.exists() && dir.isDirectory()) {
            configDir = dir;
            return;
         }
      }
      final String ifsHome = IfsConstants.IFS_HOME;
      final String instance = IfsConstants.IFS_INSTANCE;
      if (!isEmpty(ifsHome) && !isEmpty(instance)) {
         // Home /opt/app and instance prod give /opt/app/instance/prod/conf on Unix.
         final File dir = new File(ifsHome + File.separator + "instance" + File.separator + instance + File.separator + "conf");
         if (dir.exists() && dir.isDirectory()) {
            configDir = dir;
            return;
         }
      }
   }

   private boolean isEmpty(String str) {
      return str == null || str.length() == 0;
   }
}
