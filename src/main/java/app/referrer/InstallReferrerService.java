package app.referrer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client interface of the IGetInstallReferrerService binder service
 */
public interface InstallReferrerService extends IInterface
{

	abstract class Stub extends Binder implements InstallReferrerService
	{

		/*
		 * Convert to an instance of the public interface
		 */
		public static InstallReferrerService asInterface(IBinder ibinder)
		{
			if (ibinder == null)
			{
				return null;
			}
			// A binder from the same process returns its own object here, so calls skip parceling;
			// any other binder is wrapped in a Proxy.
			IInterface iinterface = ibinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
			if (iinterface != null && iinterface instanceof InstallReferrerService)
			{
				return (InstallReferrerService)iinterface;
			} else
			{
				return new Proxy(ibinder);
			}
		}
		
		private static class Proxy implements InstallReferrerService
		{

			/*
			 * Get the internal binder interface of the proxy
			 */
			public IBinder asBinder()
			{
				return remote;
			}

			/*
			 * Get the referrer data from the remote service
			 */
			public Bundle getInstallReferrer(Bundle bundle)
					throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					// The service checks this token, so it must match the descriptor passed to
					// queryLocalInterface in asInterface.
					parcel.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
					// The leading 1 or 0 tells the reader whether a bundle follows; a null bundle
					// is sent as a lone 0.
					if (bundle != null)
					{
						parcel.writeInt(1);
						bundle.writeToParcel(parcel, 0);
					} else
					{
						parcel.writeInt(0);
					}
					remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, reply, 0);
					// Rethrows any exception the service reported, before the reply payload is
					// read.
					reply.readException();
					// The reply uses the same 1 or 0 presence flag; 0 yields a null result.
					if (reply.readInt() != 0)
					{
						bundle = Bundle.CREATOR.createFromParcel(reply);
					} else
					{
						bundle = null;
					}
				}

				// Release the parcels
				finally
				{
					// Recycled in finally so both parcels go back to the pool even when transact
					// or readException throws.
					reply.recycle();
					parcel.recycle();
				}
				return bundle;
			}

			/*
			 * Bind the proxy
			 */
			Proxy(IBinder binder)
			{
				remote = binder;
			}

			// Internal binder interface
			private IBinder remote;

		}

	}

	public abstract Bundle getInstallReferrer(Bundle bundle)
			throws RemoteException;
}
