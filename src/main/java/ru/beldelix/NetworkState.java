/*
 * Holds the process-wide last known connectivity state, its reason and an error code in static
 * fields written under the class lock. NetworkUtils.isNetworkConnected writes it on every path
 * with Reason.NetUtilCheck, and isConnected reads it back.
 */
package ru.beldelix;

public class NetworkState {
    public static class Reason {
        public static final int Undefined = 0;
        public static final int HttpRequest = 1;
        public static final int NetUtilCheck = 3;
        public static final int MaxValue = NetUtilCheck;
    }

    public static class State {
        public static final int Undefined = 0;
        public static final int Connected = 1;
        public static final int Disconnected = 2;
        public static final int MaxValue = Disconnected;
    }

    public static class Error {
        public static final int Error = -1;
        public static final int Success = 0;
    }

    /**
     * The fields are public, so direct reads skip the lock that setState and isConnected use.
     */
    public static int m_state = State.Undefined;
    public static int m_reason = Reason.Undefined;
    public static int m_error = Error.Success;

    /**
     * Bounds are checked before locking, and only values above MaxValue throw. error is stored
     * unchecked, and all three fields change together under the lock.
     */
    public static void setState(int state, int reason, int error) {
        if (State.MaxValue < state)
            throw new RuntimeException("Invalid state: " + state);
        if (Reason.MaxValue < reason)
            throw new RuntimeException("Invalid reason: " + reason);

        synchronized (NetworkState.class) {
            m_state = state;
            m_reason = reason;
            m_error = error;
        }
    }

    public static boolean isConnected() {
        synchronized (NetworkState.class) {
            return (State.Connected == m_state);
        }
    }
}
