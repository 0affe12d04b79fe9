// Stand-in for Fabric Loader's EnvType: the client or the dedicated server side.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
