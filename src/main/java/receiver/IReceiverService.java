/*
 * Binder interface with one call, processBundle, which sends a Bundle to another process and
 * returns an int. Stub.asInterface gives back the local object when the binder is in the same
 * process. Otherwise it wraps the binder in Proxy, which marshals the call into parcels.
 */
package receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IReceiverService extends IInterface
{
  int processBundle(Bundle b) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IReceiverService
  {
    
    /**
     * Cast an IBinder object into an IReceiverService interface,
     * generating a proxy if needed.
     */
    public static IReceiverService asInterface(android.os.IBinder obj)
    {
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IReceiverService))) {
        return ((IReceiverService)iin);
      }
      return new Stub.Proxy(obj);
    }
    private static final String DESCRIPTOR = "com.facebook.ppml.receiver.IReceiverService";

    public static final int defaultCode = 0;

    public static final class Proxy implements IReceiverService
    {
      public IBinder remote;

      public Proxy(IBinder remote)
      {
        this.remote = remote;
      }
      public IBinder asBinder() {
        return remote;
      }

     public int processBundle(Bundle bundle) throws RemoteException{
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try{
            _data.writeInterfaceToken(DESCRIPTOR);
            // The 1 marks that a non-null Bundle follows, as AIDL expects; the transaction code is
            // defaultCode + 1, that is 1.
            _data.writeInt(1);
            bundle.writeToParcel(_data, 0);
            boolean _status = remote.transact(Stub.defaultCode + 1, _data, _reply, 0);
            if (!_status) {
              int code = Stub.defaultCode;
            }
            // Rethrows an exception written by the remote side before the int result is read.
            _reply.readException();
            return _reply.readInt();
        }
        finally{
            // Both parcels go back to the pool whether or not the transaction throws.
            _reply.recycle();
            _data.recycle();
        }
      }

      
    }

   

  }

}
