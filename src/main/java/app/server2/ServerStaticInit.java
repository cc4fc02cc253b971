package app.server2;

public final class ServerStaticInit {
   
   public ServerStaticInit() {
      // Constructing this class only makes this call; the returned value is not kept.
      n9.c_2.b(4L);
   }
}
