// Declaration of the board firmware's install observer (absent from SDK 35); it stays in the build
// output, since JwsManager's PackageInstallObserver extends its Stub.
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
  void packageInstalled(String packageName, int returnCode) throws RemoteException;

  /**
   * Unlike an AIDL-generated Stub, this one has no onTransact or asInterface.
   */
  abstract class Stub extends Binder implements IPackageInstallObserver {
    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
