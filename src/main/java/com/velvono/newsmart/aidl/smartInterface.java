/*
 * Binder interface with one call, showAlarm, that passes a text string between processes in the
 * usual AIDL shape. A service implements Stub and returns it as its binder. Clients call
 * asInterface on that binder. In the same process they get the object itself. Across processes
 * they get a Proxy, which writes the interface token and text into a Parcel and makes the
 * transaction. Stub.onTransact checks the token, reads the text and calls the implementation.
 */
package com.velvono.newsmart.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface smartInterface extends IInterface{
	public void showAlarm(String text) throws RemoteException;
	public static abstract class Stub extends Binder implements smartInterface{
        private static final String DESCRIPTOR = "com.velvono.newsmart.aidl.smartInterface";
        static final int TRANSACTION_showAlarm = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * queryLocalInterface finds the local object only when obj was registered with this
         * descriptor by attachInterface. Otherwise the calls are sent over the binder through a
         * Proxy.
         */
        public static smartInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof smartInterface) {
                return (smartInterface) iin;
            }
            return new Proxy(obj);
        }

       @Override
       public IBinder asBinder() {
           return this;
       }

       @Override
       public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
               throws RemoteException {
           switch (code) {
               // Lets the framework ask the binder which interface it implements.
               case INTERFACE_TRANSACTION: {
                   reply.writeString(DESCRIPTOR);
                   return true;
               }
               case TRANSACTION_showAlarm: {
                   // Rejects data whose token does not match DESCRIPTOR. The read order here must
                   // match the order Proxy.showAlarm writes in.
                   data.enforceInterface(DESCRIPTOR);
                   String text = data.readString();
                   showAlarm(text);
                   // Marks the reply as successful so the caller's readException returns normally.
                   reply.writeNoException();
                   return true;
               }
           }
           return super.onTransact(code, data, reply, flags);
       }
       private static class Proxy implements smartInterface {
          private IBinder mRemote;

          Proxy(IBinder remote) {
              mRemote = remote;
          }

          @Override
          public IBinder asBinder() {
              return mRemote;
          }

          public String getInterfaceDescriptor() {
              return DESCRIPTOR;
          }

           @Override
          public void showAlarm(String text) throws RemoteException {
              Parcel data = Parcel.obtain();
              Parcel reply = Parcel.obtain();
              try {
                  data.writeInterfaceToken(DESCRIPTOR);
                  data.writeString(text);
                  // Flags 0 makes this a two-way call that waits for the reply. readException then
                  // rethrows any exception the remote side wrote.
                  mRemote.transact(Stub.TRANSACTION_showAlarm, data, reply, 0);
                  reply.readException();
              } finally {
                  // Both parcels come from the shared pool, so they go back to it even when the
                  // transaction throws.
                  reply.recycle();
                  data.recycle();
              }
          }
       }
    }
}
