package cfm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept in a file of the working directory, over defaults from a class-path bundle.
 * setProperty saves the file at once.
 */
public class FileProperties extends Properties {
   private final File file;

   /**
    * @param fileName the file in the working directory, read when it exists.
    * @param defaults the class-path bundle, e.g. "cfm/resources/linkConfig" for
    *                 cfm/resources/linkConfig.properties.
    */
   public FileProperties(String fileName, String defaults) {
      super(new Properties());
      file = new File(fileName);
      InputStream in = FileProperties.class.getClassLoader().getResourceAsStream(defaults + ".properties");
      try {
         try {
            this.defaults.load(in);
         } finally {
            in.close();
         }
      } catch (IOException ex) {
         throw new IllegalStateException("Unable to read the settings bundle " + defaults, ex);
      }
      reload();
   }

   /** Reads the file again; settings not in it fall back to the defaults. */
   public final synchronized void reload() {
      clear();
      if (file.exists()) {
         try {
            InputStream in = new FileInputStream(file);
            try {
               load(in);
            } finally {
               in.close();
            }
         } catch (IOException ex) {
            throw new IllegalStateException("Unable to read " + file, ex);
         }
      }
   }

   @Override
   public synchronized Object setProperty(String key, String value) {
      Object result = super.setProperty(key, value);
      try {
         OutputStream out = new FileOutputStream(file);
         try {
            store(out, null);
         } finally {
            out.close();
         }
      } catch (IOException ex) {
         throw new IllegalStateException("Unable to save " + file, ex);
      }
      return result;
   }
}
