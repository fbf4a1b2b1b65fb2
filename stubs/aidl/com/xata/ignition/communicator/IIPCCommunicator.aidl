// Stand-in for the XRS Mobile app's (com.xata.ignition) IIPCCommunicator interface: that app owns the real
// .aidl file; this one declares only the call that AIDLManager makes, so the client stub can be generated.
package com.xata.ignition.communicator;

interface IIPCCommunicator {
    String sendCommandToServer(String command);
}
