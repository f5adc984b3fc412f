// Stand-in for the server's interface of a component that runs in a cluster: told of members and given the controller.
package telnolor.cluster.api;

public interface ClusteredComponentIfc {

	void nodeConnected(String node);

	void nodeDisconnected(String node);

	void setClusterController(ClusterControllerIfc clusterController);
}
