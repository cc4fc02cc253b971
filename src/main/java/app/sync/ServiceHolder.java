/*
 * Each holder makes a new ServiceImpl; the static instance field is volatile.
 */
package app.sync;

import http.ServiceImpl;

public final class ServiceHolder
{
   public Object service;
   public static volatile ServiceHolder instance;

   public ServiceHolder() {
      this.service = new ServiceImpl();
   }
}
