// Stand-in for the server's exception for a cluster command that fails.
package telnolor.cluster.api;

public class ClusterCommandException extends Exception {
}
