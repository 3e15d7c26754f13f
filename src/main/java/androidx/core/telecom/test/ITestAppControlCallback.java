/*
 * Defines the reverse binder interface, handed over through ITestAppControl.setCallback, that
 * carries five one-way notifications back. These are a call added with an int capabilities value
 * and a call id, a global mute change, and raise-hand, kick-participant and per-call silence
 * actions tied to a call id. Stub.asInterface picks the local object or a Proxy. Each Proxy method
 * writes the interface token and its arguments and sends a one-way transaction, and
 * Stub.onTransact reads them in the same order before calling the abstract method.
 */
package androidx.core.telecom.test;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.core.telecom.extensions.ParticipantParcelable;

public interface ITestAppControlCallback extends IInterface {
    /**
     * Distinct from ITestAppControl's token, so a request carrying the other interface's token
     * fails enforceInterface here.
     */
    public static final String DESCRIPTOR = "androidx.core.telecom.test.ITestAppControlCallback";

    void kickParticipantAction(String callId, ParticipantParcelable p) throws RemoteException;

    void onCallAdded(int capabilities, String callId) throws RemoteException;

    void onGlobalMuteStateChanged(boolean isLocallySilenced) throws RemoteException;

    void raiseHandStateAction(String callId, boolean isRaiseHandState) throws RemoteException;

    void setLocalCallSilenceState(String callId, boolean isLocallySilenced) throws RemoteException;

    // Nullable parcelables are prefixed with a 1/0 presence marker.
    class _Parcel {
        /**
         * Reads the 1/0 marker; on 0 it returns null and leaves the following bytes for the next
         * read.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Only single objects need this; no method here takes a list, so there is no list writer.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int parcelableFlags) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Receiving side: a subclass supplies the five methods, and onTransact unpacks each
     * transaction and calls them.
     */
    public static abstract class Stub extends Binder implements ITestAppControlCallback {
        /**
         * Codes are repeated as literals in the onTransact switch and in the Proxy, so renumbering
         * one needs matching edits in both.
         */
        static final int TRANSACTION_kickParticipantAction = 4;
        static final int TRANSACTION_onCallAdded = 1;
        static final int TRANSACTION_onGlobalMuteStateChanged = 2;
        static final int TRANSACTION_raiseHandStateAction = 3;
        static final int TRANSACTION_setLocalCallSilenceState = 5;

        public Stub() {
            // Lets queryLocalInterface return this object, so asInterface in the same process
            // hands back the object itself instead of a Proxy.
            attachInterface(this, ITestAppControlCallback.DESCRIPTOR);
        }

        /**
         * Returns null for null, the object itself if it is local and implements the interface,
         * and otherwise a new Proxy around the binder.
         */
        public static ITestAppControlCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(ITestAppControlCallback.DESCRIPTOR);
            if (iin != null && (iin instanceof ITestAppControlCallback)) {
                return (ITestAppControlCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User transaction codes carry the interface token.
            if (code >= 1 && code <= 16777215) {
                // Throws on a token mismatch and advances past the token, so the argument reads
                // start at the right place.
                data.enforceInterface(ITestAppControlCallback.DESCRIPTOR);
            }
            // Interface descriptor query.
            if (code == 1598968902) {
                reply.writeString(ITestAppControlCallback.DESCRIPTOR);
                return true;
            }
            // Cases break out of the switch and share the final return of true; the reply stays
            // empty because every call is one-way.
            switch (code) {
                case 1:
                    // The int comes before the string, matching the write order in
                    // Proxy.onCallAdded; swapping the reads would misparse both values.
                    int _arg0 = data.readInt();
                    // A string written as null reads back as null, so callId can be null here.
                    String _arg1 = data.readString();
                    onCallAdded(_arg0, _arg1);
                    break;
                case 2:
                    boolean _arg02 = data.readInt() != 0;
                    onGlobalMuteStateChanged(_arg02);
                    break;
                case 3:
                    String _arg03 = data.readString();
                    boolean _arg12 = data.readInt() != 0;
                    raiseHandStateAction(_arg03, _arg12);
                    break;
                case 4:
                    String _arg04 = data.readString();
                    // A 0 marker gives a null participant.
                    ParticipantParcelable _arg13 = (ParticipantParcelable) _Parcel.readTypedObject(data, ParticipantParcelable.CREATOR);
                    kickParticipantAction(_arg04, _arg13);
                    break;
                case 5:
                    String _arg05 = data.readString();
                    boolean _arg14 = data.readInt() != 0;
                    setLocalCallSilenceState(_arg05, _arg14);
                    break;
                default:
                    // Unknown and system codes go to Binder's default handling, which returns its
                    // own result instead of the true below.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending side; holds only the remote binder.
         */
        private static class Proxy implements ITestAppControlCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ITestAppControlCallback.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.test.ITestAppControlCallback
            public void onCallAdded(int capabilities, String callId) throws RemoteException {
                // Pooled Parcel, recycled in finally even if transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControlCallback.DESCRIPTOR);
                    _data.writeInt(capabilities);
                    _data.writeString(callId);
                    // Flag 1 sends the call one-way: transact does not wait for the receiver, and
                    // no reply or remote exception comes back.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.test.ITestAppControlCallback
            public void onGlobalMuteStateChanged(boolean isLocallySilenced) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControlCallback.DESCRIPTOR);
                    // Encoded as 1 or 0; the reader treats any nonzero int as true.
                    _data.writeInt(isLocallySilenced ? 1 : 0);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.test.ITestAppControlCallback
            public void raiseHandStateAction(String callId, boolean isRaiseHandState) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControlCallback.DESCRIPTOR);
                    _data.writeString(callId);
                    _data.writeInt(isRaiseHandState ? 1 : 0);
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.test.ITestAppControlCallback
            public void kickParticipantAction(String callId, ParticipantParcelable p) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControlCallback.DESCRIPTOR);
                    _data.writeString(callId);
                    // A null participant becomes the single 0 marker and arrives as null.
                    _Parcel.writeTypedObject(_data, p, 0);
                    this.mRemote.transact(4, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.test.ITestAppControlCallback
            public void setLocalCallSilenceState(String callId, boolean isLocallySilenced) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControlCallback.DESCRIPTOR);
                    _data.writeString(callId);
                    _data.writeInt(isLocallySilenced ? 1 : 0);
                    this.mRemote.transact(5, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: every method does nothing, and asBinder returns null.
     */
    public static class Default implements ITestAppControlCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // androidx.core.telecom.test.ITestAppControlCallback
        public void onCallAdded(int capabilities, String callId) throws RemoteException {
        }

        @Override // androidx.core.telecom.test.ITestAppControlCallback
        public void onGlobalMuteStateChanged(boolean isLocallySilenced) throws RemoteException {
        }

        @Override // androidx.core.telecom.test.ITestAppControlCallback
        public void raiseHandStateAction(String callId, boolean isRaiseHandState) throws RemoteException {
        }

        @Override // androidx.core.telecom.test.ITestAppControlCallback
        public void kickParticipantAction(String callId, ParticipantParcelable p) throws RemoteException {
        }

        @Override // androidx.core.telecom.test.ITestAppControlCallback
        public void setLocalCallSilenceState(String callId, boolean isLocallySilenced) throws RemoteException {
        }
    }
}
