/*
 * Reads the kernel's listen backlog limit from the first line of /proc/sys/net/core/somaxconn as a
 * privileged action. It returns the given default when the file is missing, unreadable, empty or
 * not a number.
 */
package app.server2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.PrivilegedAction;

public final class SomaxconnReader implements PrivilegedAction<Integer> {

   public final int defaultSomaxconn;

   public SomaxconnReader(final int defaultSomaxconn) {
      this.defaultSomaxconn = defaultSomaxconn;
   }

   @Override
   public final Integer run() {
      final File file = new File("/proc/sys/net/core/somaxconn");
      try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
         // In an empty file readLine returns null, so trim throws NullPointerException, which the
         // catch also covers.
         return Integer.parseInt(bufferedReader.readLine().trim());
      } 
      catch (SecurityException | IOException | NumberFormatException | NullPointerException ex) {
         // the system value cannot be read, use the given default
         return this.defaultSomaxconn;
      }
   }
}
