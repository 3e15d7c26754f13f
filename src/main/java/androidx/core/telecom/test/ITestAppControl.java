/*
 * Defines a binder interface that lets one process drive calls in a test app. Through it a caller
 * adds a call with its capabilities and a video flag, then pushes participant lists, the active
 * participant, raised hands, a local silence flag and a call icon. A caller wraps a remote IBinder
 * with Stub.asInterface and gets either the local Stub or a Proxy. Each Proxy method writes the
 * interface token and its arguments into a Parcel and sends a one-way transaction, and
 * Stub.onTransact on the other side reads them back in the same order and calls the matching
 * abstract method. setCallback hands over an ITestAppControlCallback binder for traffic in the
 * opposite direction.
 */
package androidx.core.telecom.test;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.core.telecom.extensions.Capability;
import androidx.core.telecom.extensions.ParticipantParcelable;

import java.util.List;

public interface ITestAppControl extends IInterface {
    /**
     * Token written first in every request and checked on receipt; it is also the key
     * attachInterface and queryLocalInterface use to find a same-process object, so both ends must
     * use the identical string.
     */
    public static final String DESCRIPTOR = "androidx.core.telecom.test.ITestAppControl";

    void addCall(int id, List<Capability> capabilities, boolean isVideoCall) throws RemoteException;

    void setCallback(ITestAppControlCallback cb) throws RemoteException;

    void updateActiveParticipant(ParticipantParcelable activeParticipant) throws RemoteException;

    void updateCallIcon(Uri imageUri) throws RemoteException;

    void updateIsLocallySilenced(boolean isSilenced) throws RemoteException;

    void updateParticipants(List<ParticipantParcelable> participants) throws RemoteException;

    void updateRaisedHands(List<ParticipantParcelable> participants) throws RemoteException;

    // Nullable parcelables are prefixed with a 1/0 presence marker; null lists are written as -1.
    class _Parcel {
        /**
         * Reads the marker written by writeTypedObject; on 0 it returns null without calling the
         * creator, otherwise the creator consumes the object's fields that follow the marker.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * A null argument has no fields of its own, so the leading 1 or 0 is the only way the
         * reader can tell null from present; the flags are passed through unchanged to
         * writeToParcel.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int parcelableFlags) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }

        /**
         * Writes the count, then each element with its own marker, which is the layout
         * Parcel.createTypedArrayList reads back. For example, a two-element list becomes 2, 1,
         * fields, 1, fields, and a null element inside it becomes a 0 and arrives as null. A null
         * list is the single int -1, which the reader turns back into null rather than an empty
         * list.
         */
        private static <T extends Parcelable> void writeTypedList(Parcel parcel, List<T> list, int parcelableFlags) {
            if (list == null) {
                parcel.writeInt(-1);
                return;
            }
            int N = list.size();
            parcel.writeInt(N);
            for (int i = 0; i < N; i++) {
                writeTypedObject(parcel, list.get(i), parcelableFlags);
            }
        }
    }

    /**
     * Receiving side: a subclass supplies the seven methods, and onTransact unpacks each incoming
     * transaction and dispatches it to one of them.
     */
    public static abstract class Stub extends Binder implements ITestAppControl {
        /**
         * Wire codes for each method; the switch in onTransact and the Proxy calls repeat these
         * numbers as literals, so a change here has to be made in both of those places too.
         */
        static final int TRANSACTION_addCall = 2;
        static final int TRANSACTION_setCallback = 1;
        static final int TRANSACTION_updateActiveParticipant = 4;
        static final int TRANSACTION_updateCallIcon = 7;
        static final int TRANSACTION_updateIsLocallySilenced = 6;
        static final int TRANSACTION_updateParticipants = 3;
        static final int TRANSACTION_updateRaisedHands = 5;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns
            // this object, which is what lets asInterface skip the Proxy within one process.
            attachInterface(this, ITestAppControl.DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the object itself when the binder lives in this
         * process and implements the interface. Any other binder is wrapped in a new Proxy that
         * parcels each call.
         */
        public static ITestAppControl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(ITestAppControl.DESCRIPTOR);
            if (iin != null && (iin instanceof ITestAppControl)) {
                return (ITestAppControl) iin;
            }
            return new Proxy(obj);
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User transaction codes carry the interface token.
            if (code >= 1 && code <= 16777215) {
                // Throws if the token the Proxy wrote first does not match DESCRIPTOR; it also
                // moves the read position past that token, so the argument reads below start at
                // the right offset.
                data.enforceInterface(ITestAppControl.DESCRIPTOR);
            }
            // Interface descriptor query.
            if (code == 1598968902) {
                reply.writeString(ITestAppControl.DESCRIPTOR);
                return true;
            }
            // Each case reads its arguments in exactly the order the matching Proxy method wrote
            // them. The reply Parcel is never written, because every call is sent one-way.
            switch (code) {
                case 1:
                    // The callback arrives as a raw binder and is wrapped back into an interface,
                    // so a caller in another process yields a Proxy here; a null binder yields a
                    // null callback.
                    ITestAppControlCallback _arg0 = ITestAppControlCallback.Stub.asInterface(data.readStrongBinder());
                    setCallback(_arg0);
                    return true;
                case 2:
                    int _arg02 = data.readInt();
                    // A count of -1 yields a null list; the boolean sits after the list, so the
                    // whole list has to be read before it.
                    List<Capability> _arg1 = data.createTypedArrayList(Capability.CREATOR);
                    boolean _arg2 = data.readInt() != 0;
                    addCall(_arg02, _arg1, _arg2);
                    return true;
                case 3:
                    List<ParticipantParcelable> _arg03 = data.createTypedArrayList(ParticipantParcelable.CREATOR);
                    updateParticipants(_arg03);
                    return true;
                case 4:
                    // A 0 marker gives a null participant rather than an exception.
                    ParticipantParcelable _arg04 = (ParticipantParcelable) _Parcel.readTypedObject(data, ParticipantParcelable.CREATOR);
                    updateActiveParticipant(_arg04);
                    return true;
                case 5:
                    List<ParticipantParcelable> _arg05 = data.createTypedArrayList(ParticipantParcelable.CREATOR);
                    updateRaisedHands(_arg05);
                    return true;
                case 6:
                    boolean _arg06 = data.readInt() != 0;
                    updateIsLocallySilenced(_arg06);
                    return true;
                case 7:
                    // Same marker scheme as the participant: a 0 gives a null Uri.
                    Uri _arg07 = (Uri) _Parcel.readTypedObject(data, Uri.CREATOR);
                    updateCallIcon(_arg07);
                    return true;
                default:
                    // Codes outside this switch, including the system ones, fall through to
                    // Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending side; its only state is the remote binder it forwards to.
         */
        private static class Proxy implements ITestAppControl {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ITestAppControl.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.test.ITestAppControl
            public void setCallback(ITestAppControlCallback cb) throws RemoteException {
                // Each call takes a pooled Parcel and recycles it in finally, so the Parcel goes
                // back to the pool even when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControl.DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    // Flag 1 makes the transaction one-way: transact returns without waiting for
                    // the other side, no reply Parcel is passed, and exceptions thrown by the
                    // receiver's implementation do not reach this caller.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.test.ITestAppControl
            public void addCall(int id, List<Capability> capabilities, boolean isVideoCall) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControl.DESCRIPTOR);
                    _data.writeInt(id);
                    // A null capabilities list goes out as -1 and arrives as null.
                    _Parcel.writeTypedList(_data, capabilities, 0);
                    // Booleans travel as int 1 or 0, and onTransact treats any nonzero value as
                    // true.
                    _data.writeInt(isVideoCall ? 1 : 0);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.test.ITestAppControl
            public void updateParticipants(List<ParticipantParcelable> participants) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControl.DESCRIPTOR);
                    _Parcel.writeTypedList(_data, participants, 0);
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.test.ITestAppControl
            public void updateActiveParticipant(ParticipantParcelable activeParticipant) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControl.DESCRIPTOR);
                    // A null participant is sent as the single 0 marker.
                    _Parcel.writeTypedObject(_data, activeParticipant, 0);
                    this.mRemote.transact(4, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.test.ITestAppControl
            public void updateRaisedHands(List<ParticipantParcelable> participants) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControl.DESCRIPTOR);
                    _Parcel.writeTypedList(_data, participants, 0);
                    this.mRemote.transact(5, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.test.ITestAppControl
            public void updateIsLocallySilenced(boolean isSilenced) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControl.DESCRIPTOR);
                    _data.writeInt(isSilenced ? 1 : 0);
                    this.mRemote.transact(6, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.test.ITestAppControl
            public void updateCallIcon(Uri imageUri) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITestAppControl.DESCRIPTOR);
                    // Uri is written with the same 1/0 presence marker, so a null icon arrives as
                    // null.
                    _Parcel.writeTypedObject(_data, imageUri, 0);
                    this.mRemote.transact(7, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: every method returns without doing anything, and asBinder returns null
     * because no binder backs it.
     */
    public static class Default implements ITestAppControl {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // androidx.core.telecom.test.ITestAppControl
        public void setCallback(ITestAppControlCallback cb) throws RemoteException {
        }

        @Override // androidx.core.telecom.test.ITestAppControl
        public void addCall(int id, List<Capability> capabilities, boolean isVideoCall) throws RemoteException {
        }

        @Override // androidx.core.telecom.test.ITestAppControl
        public void updateParticipants(List<ParticipantParcelable> participants) throws RemoteException {
        }

        @Override // androidx.core.telecom.test.ITestAppControl
        public void updateActiveParticipant(ParticipantParcelable activeParticipant) throws RemoteException {
        }

        @Override // androidx.core.telecom.test.ITestAppControl
        public void updateRaisedHands(List<ParticipantParcelable> participants) throws RemoteException {
        }

        @Override // androidx.core.telecom.test.ITestAppControl
        public void updateIsLocallySilenced(boolean isSilenced) throws RemoteException {
        }

        @Override // androidx.core.telecom.test.ITestAppControl
        public void updateCallIcon(Uri imageUri) throws RemoteException {
        }
    }
}
