/*
 * Declares a Binder interface with three notification calls and a stub that unpacks incoming
 * transactions into them. onTransact checks the descriptor token on call codes, then reads each
 * call's arguments from the Parcel in order and passes them to the matching abstract method. Code
 * 1 reads a package, id, tag and an optional Notification, code 2 the same without the
 * notification, and code 3 only a package name.
 */
package app.notify;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface
{
  /**
   * Built at runtime by replacing '$' with '.'; it must equal the token the sender writes, or
   * enforceInterface rejects the call.
   */
  String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

  void notify(String packageName, int id, String tag, Notification notification);

  void cancel(String packageName, int id, String tag);

  void cancelAll(String packageName);

  static abstract class ParcelHelper
  {
    @SuppressWarnings("unchecked")
    private static Object readParcelable(Parcel source, Parcelable.Creator creator)
    {
      // A zero int marks a null object; any other value means the Creator's data follows in the
      // parcel.
      int hasNext = source.readInt();
      if (hasNext != 0)
        return creator.createFromParcel(source);
      else
        return null;
    }
  }

  static abstract class NotificationSideChannelStub extends Binder implements NotificationSideChannel
  {
    public NotificationSideChannelStub()
    {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder()
    {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel source, Parcel reply, int flags) throws RemoteException
    {
      // Call transactions carry the interface token; codes outside their range skip the check.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
        source.enforceInterface(DESCRIPTOR);

      // INTERFACE_TRANSACTION lies outside the call range, so it skips the token check and is
      // answered with the descriptor.
      if (code == IBinder.INTERFACE_TRANSACTION)
      {
        reply.writeString(DESCRIPTOR);
        return true;
      }

      switch (code)
      {
      case 1:
        // Arguments must be read in the sender's write order: package, id, tag, then the flagged
        // Notification.
        this.notify(source.readString(), source.readInt(), source.readString(), (Notification) ParcelHelper.readParcelable(source, Notification.CREATOR));
        break;
      case 2:
        this.cancel(source.readString(), source.readInt(), source.readString());
        break;
      case 3:
        this.cancelAll(source.readString());
        break;
      // Unknown codes fall back to Binder's own handling.
      default:
        return super.onTransact(code, source, reply, flags);
      }

      return true;
    }
  }
}
