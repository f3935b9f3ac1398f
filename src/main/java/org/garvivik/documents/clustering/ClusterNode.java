/*
 * Holds one node of a clustering result: a label, its documents keyed by id, a node type and two
 * source-node references. Each instance gets a random UUID as id, which toString prints.
 */
package org.garvivik.documents.clustering;

import java.util.HashMap;
import java.util.UUID;

public class ClusterNode {

    public static enum NodeType
    {
        cluster, intersectionDocs
    }


    public String m_strLabel = "";
    public HashMap<String, ClusterDocument> m_hsId2Doc = new HashMap<>();
    public NodeType m_nodeType;
    public String m_strId = UUID.randomUUID().toString();
    public ClusterNode m_intersectionSourceNodeA;
    public ClusterNode m_intersectionSourceNodeB;

    @Override
    public String toString()
    {
        return "ClusterNode{" +
                  "Id='" + m_strId + "'" +
                '}';
    }

}
