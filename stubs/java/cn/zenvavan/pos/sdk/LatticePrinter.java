// Stand-in for the Weipos SDK's lattice printer type; the app only keeps a reference to it.
package cn.zenvavan.pos.sdk;

public interface LatticePrinter {
}
