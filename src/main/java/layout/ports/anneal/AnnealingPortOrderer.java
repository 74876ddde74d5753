/*
 * Chooses a port for every incoming and every outgoing edge of each unconstrained node in a
 * layered graph, and writes each choice back as an edge label and, where the port has an offset,
 * an end point. optimize walks the layers and calls reorderSide once per direction. reorderSide
 * either pairs sorted edges with sorted provider ports, assigns candidates directly, or builds a
 * FlowNetwork of port nodes linked to one node per edge and hands it to annealSide. annealSide
 * perturbs the chosen link per edge and scores each state with computeCost: link costs, plus
 * crossings weighted by crossingCost, plus overflow weighted by overflowPenalty. The comparators,
 * computeSideIndex and getSideMask all read portStyle, so a change to it alters every later call.
 */
package layout.ports.anneal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrarel.graph.base.EdgeCostMap;
import dalrarel.graph.base.EdgeStyle;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.base.NodeCostMap;
import dalrarel.graph.base.NodeCursor;
import dalrarel.lib.geom.RectangleD;
import dalrarel.graph.layout.EdgeLabelInfo;
import dalrarel.lib.layout.LayoutGraph;
import dalrarel.core.layout.PortAssignmentInfo;
import dalrarel.core.layout.PortCostInfo;
import dalrarel.core.util.SeededRandom;

/**
 * A port orderer that
 * uses simulated annealing to heuristically minimize the number of edge
 * crossings implied by a port assignment.
 * <p>
 * The number of crossings is measured as the number of
 * pairs of edges &lt;<em>e</em><sub><em>i</em></sub>,<em>e</em><sub><em>j</em></sub>&gt;,
 * <em>i</em>&lt;<em>j</em> whose assigned ports are ordered differently than the edges.
 * Every crossing costs {@link #getCrossingCost()}, and every edge placed on a port
 * beyond its capacity costs {@link #getOverflowPenalty()}.
 * A worse assignment is accepted with probability exp(-delta / temperature),
 * as in the Metropolis algorithm.
 */
public class AnnealingPortOrderer implements AnnealingOptions {
    /**
     * What amount of cost is there for every crossing?
     */
    private double crossingCost = 10.0;
    /**
     * What amount of extra cost is added if the capacity constraint of a port is
     * violated by placing more edges thereon?
     */
    private double overflowPenalty = 100.0;
    /**
     * This flag switches between deterministic mode and non deterministic mode.
     */
    private boolean deterministic = true;

    /**
     * Determines whether the layout deterministic and therefore reproducible
     * by using a pseudo random number generator with constant seed.
     *
     * @return true if the layout is reproducible.
     */
    public boolean getDeterministic() {
        return deterministic;
    }

    /**
     * Specifies whether the layout is reproducible by using a pseudo random
     * number generator with constant seed.
     *
     * @param deterministic true iff the these orderer should pick the same
     * results over and over again.
     */
    public void setDeterministic(boolean deterministic) {
        this.deterministic = deterministic;
    }

    /**
     * Returns the costs for crossing two edges in the final drawng. The default
     * value is 10.0
     *
     * @return a cost measure of the deviation from the optimal solution
     */
    public double getCrossingCost() {
        return crossingCost;
    }

    /**
     * Defines the costs for crossing two edges in the final drawng. The default
     * value is 10.0
     *
     * @param crossingCost the cost added for every crossing
     */
    public void setCrossingCost(double crossingCost) {
        this.crossingCost = crossingCost;
    }

    /**
     * If a constraint of a port has been violated by an assignment because too
     * many edges where placed on it, this penalty will be added to the objective value
     *
     * @return penalty cost that has to be paid when a capacity constraint
     *  is violated.
     */
    public double getOverflowPenalty() {
        return overflowPenalty;
    }

    /**
     * Defines the penalty which has to be paid for adding an edge to a port
     * which already has caried its capacity.
     */
    public void setOverflowPenalty(double overflowPenalty) {
        this.overflowPenalty = overflowPenalty;
    }

    /**
     * Performs no preparation; optimize does not depend on any earlier call of this method.
     */
    public void initialize(LayoutGraph graph, NodeWrapperList layers, NodePortInfoMap infos, EdgeLabelSink sink) {
    }

    /**
     * Returns the graph's edge style registered under PortAssignmentInfo.STYLE_KEY. optimize
     * treats a null table, or a node without an entry, as having no cost provider. Being
     * protected, a subclass can supply another table.
     */
    protected EdgeStyle getPortTable(LayoutGraph graph) {
        return graph.getEdgeStyle(PortAssignmentInfo.STYLE_KEY);
    }

    /**
     * Visits every node of every layer in layer order and reassigns the ports of incoming edges,
     * then outgoing edges, of each node whose info reports no constraints.
     */
    public void optimize(LayoutGraph graph, NodeWrapperList layers, NodePortInfoMap infos, EdgeLabelSink sink) {
        // The context is built over the whole graph, with arrays sized by its node and edge
        // counts; below, only its two comparators are used, one per edge direction.
        EdgeOrderContext ci = EdgeOrderContext.create(graph, layers, infos, new int[graph.getNodeCount()], new int[graph.getNodeCount()], new byte[graph.getEdgeCount()], new int[graph.getEdgeCount()], new byte[graph.getEdgeCount()], new int[graph.getEdgeCount()], (byte) 1, (byte) 0);
        Comparator leftOrder = ci.getComparator(true);
        Comparator rightOrder = ci.getComparator(false);
        EdgeStyle portTable = getPortTable(graph);
        for (int i = 0; i < layers.size(); ++i) {
            NodeCursor nc = layers.get(i).getNodes().getNodeCursor();
            // Walks the layer's cursor until next() yields null.
            while (nc != null) {
                GraphNode v = (GraphNode) nc.current();
                // Nodes with any constraint are skipped entirely, so neither their incoming nor
                // their outgoing edges get a port here.
                if (infos.getNodeInfo(v).getConstraintCount() == 0) {
                    PortAssignmentInfo.PortCostProvider pcp = null;
                    if (portTable != null) {
                        // The provider comes from this node's entry in the port table. Without a
                        // table or an entry, pcp stays null, which disables the provider paths in
                        // reorderSide.
                        PortAssignmentInfo pai = (PortAssignmentInfo) portTable.get(v);
                        pcp = pai != null ? pai.getCostProvider() : null;
                    }
                    // Incoming edges are ordered with the comparator the context returned for
                    // false, and outgoing ones with the comparator it returned for true.
                    reorderSide(graph, v, true, rightOrder, infos, pcp, sink);
                    reorderSide(graph, v, false, leftOrder, infos, pcp, sink);
                }
                nc = nc.next();
            }
        }
    }

    /**
     * Assigns a port to each edge of v in one direction. Incoming edges draw candidates from their
     * primary ports and get the result at their target end; outgoing edges draw from their
     * secondary ports and get it at their source end. Only candidates whose side flags share a bit
     * with the direction's mask count. Three cases are tried in order: provider pairing when
     * nothing matches, direct assignment, and the annealed flow network.
     */
    private void reorderSide(LayoutGraph graph, GraphNode v, boolean incoming, Comparator order, NodePortInfoMap infos, PortAssignmentInfo.PortCostProvider pcp, EdgeLabelSink sink) {
        LayoutEdge[] edges;
        int len;
        Comparator portOrder;
        Comparator edgeOrder;
        int mask;
        if (incoming) {
            len = v.getInDegree();
            // A node with no edges in this direction has nothing to assign, and returning here
            // avoids building empty arrays below.
            if (len == 0) {
                return;
            } else {
                edges = new LayoutEdge[len];
                // len is reused as the fill index and equals the degree again once the loop
                // finishes.
                len = 0;
            }
            for (LayoutEdge e = v.getFirstInEdge(); e != null; e = e.getNextInEdge()) {
                edges[len] = e;
                ++len;
            }
            // Incoming edges use the ascending comparator for crossing counts and the secondary
            // comparator for sorting provider ports; outgoing edges use the descending and reverse
            // counterparts.
            portOrder = new AscendingPortComparator();
            edgeOrder = new SecondaryOrderComparator();
            mask = getSideMask(true);
        } else {
            len = v.getOutDegree();
            if (len == 0) {
                return;
            } else {
                edges = new LayoutEdge[len];
                len = 0;
            }
            for (LayoutEdge e = v.getFirstOutEdge(); e != null; e = e.getNextOutEdge()) {
                edges[len] = e;
                ++len;
            }
            portOrder = new DescendingPortComparator();
            edgeOrder = new ReverseSecondaryComparator();
            mask = getSideMask(false);
        }
        // numberOfPortBlocks is a running total of matching candidates over all edges, not a
        // per-edge count.
        int numberOfPortBlocks = 0;
        int capacityConstraintViolations = 0;
        for (int i = 0; i < len; ++i) {
            NodePortInfo info = infos.getEdgeInfo(edges[i]);
            Collection portsForEdge = null;
            if (incoming) {
                portsForEdge = info.getPrimaryPorts();
            } else {
                portsForEdge = info.getSecondaryPorts();
            }
            if (portsForEdge != null) {
                int numberOfEdgePorts = 0;
                for (PortCostInfo mpi : (Collection<PortCostInfo>) portsForEdge) {
                    if ((mpi.getSideFlags() & mask) != 0) {
                        numberOfEdgePorts++;
                    }
                }
                numberOfPortBlocks += numberOfEdgePorts;
                // Violations grow by the running total minus one whenever that total exceeds one.
                // For three edges with one matching port each, the total runs 1, 2, 3, and
                // violations add 0, 1, 2, reaching 3.
                if (numberOfPortBlocks > 1) {
                    capacityConstraintViolations += numberOfPortBlocks - 1;
                }
            }
        }
        // This branch is taken when no edge has a matching candidate but a cost provider exists.
        // Provider ports and edges are sorted independently and paired by rank, so the i-th port
        // in side order goes to the i-th edge in edge order. Without a provider, the network below
        // handles this case.
        if (numberOfPortBlocks == 0 && pcp != null) {
            // no candidate ports: sort the provided ports and the edges and pair them up
            PortCostInfo[] pis = new PortCostInfo[len];
            for (int i = 0; i < edges.length; ++i) {
                // Asks the provider for the port at the end being assigned (the source end for
                // outgoing edges), restricted by this direction's mask.
                pis[i] = pcp.getEntry(edges[i], !incoming, mask).getCostInfo();
            }
            Arrays.sort(pis, edgeOrder);
            Arrays.sort(edges, order);
            for (int i = 0; i < edges.length; ++i) {
                applyEdgeResult(graph, edges[i], pis[i], !incoming, sink);
            }
            return;
        } else if (capacityConstraintViolations == 0 && numberOfPortBlocks == len) {
            // every edge has its first matching candidate port assigned directly
            for (int i = 0; i < len; ++i) {
                // Reached only when the running total equals len and no violation has accumulated.
                // No cost is compared, so the collection's iteration order decides which matching
                // port wins.
                LayoutEdge e = edges[i];
                NodePortInfo info = infos.getEdgeInfo(e);
                Collection portsForEdge = null;
                if (incoming) {
                    portsForEdge = info.getPrimaryPorts();
                } else {
                    portsForEdge = info.getSecondaryPorts();
                }
                if (portsForEdge != null) {
                    for (PortCostInfo pi : (Collection<PortCostInfo>) portsForEdge) {
                        if ((pi.getSideFlags() & mask) != 0) {
                            applyEdgeResult(graph, e, pi, !incoming, sink);
                            // Only the first match is applied, so each edge receives exactly one
                            // port.
                            break;
                        }
                    }
                }
            }
            return;
        }
        // network of port nodes connected to one node per edge, weighted by the port costs
        FlowNetwork net = new FlowNetwork();
        // A node's value is either a provider PortCostEntry, which carries a capacity, or a plain
        // PortCostInfo; computeCost and applyAssignment check which one they got. An edge cost is
        // the cost of routing one layout edge through one port.
        NodeCostMap ncm = net.createNodeMap();
        EdgeCostMap ecm = net.createEdgeMap();
        // targets holds each edge's node, and preferred holds the currently chosen link into it;
        // the link's source is the chosen port node.
        GraphNode[] targets = new GraphNode[edges.length];
        LayoutEdge[] preferred = new LayoutEdge[edges.length];
        // infoToNode turns each distinct PortCostInfo into a single port node, so edges offering
        // an equal port share that node and its load.
        Map infoToNode = new HashMap();
        List entries = new ArrayList();
        List ports = new ArrayList();
        // Provider entries become nodes first and are also listed in entries; they are the
        // fallback choices for edges without a matching candidate.
        if (pcp != null) {
            for (int i = 0; i < len; ++i) {
                PortAssignmentInfo.PortCostEntry entry = pcp.getEntry(edges[i], !incoming, mask);
                GraphNode mp = (GraphNode) infoToNode.get(entry.getCostInfo());
                if (mp == null) {
                    mp = net.addNode();
                    infoToNode.put(entry.getCostInfo(), mp);
                    ncm.put(mp, entry);
                    ports.add(mp);
                    entries.add(entry);
                }
            }
        }
        // The second pass adds a port node for each matching candidate that is not already
        // present.
        for (int i = 0; i < len; ++i) {
            NodePortInfo info = infos.getEdgeInfo(edges[i]);
            Collection portsForEdge = null;
            if (incoming) {
                portsForEdge = info.getPrimaryPorts();
            } else {
                portsForEdge = info.getSecondaryPorts();
            }
            int numberOfEdgePorts = 0;
            if (portsForEdge != null && portsForEdge.size() > 0) {
                for (PortCostInfo mpi : (Collection<PortCostInfo>) portsForEdge) {
                    if ((mpi.getSideFlags() & mask) != 0) {
                        numberOfEdgePorts++;
                        GraphNode mp = (GraphNode) infoToNode.get(mpi);
                        if (mp == null) {
                            mp = net.addNode();
                            infoToNode.put(mpi, mp);
                            ncm.put(mp, mpi);
                            ports.add(mp);
                        }
                    }
                }
            }
            // An edge with no matching candidate and no provider entries gets its own new
            // placeholder port, built for side code 255, with a zero-cost self-loop stored as its
            // preferred link. The per-edge pass below redirects that loop into the edge's node.
            if (numberOfEdgePorts == 0 && entries.isEmpty()) {
                GraphNode mp = net.addNode();
                PortCostInfo pi = PortCostInfo.createForSide(255);
                infoToNode.put(pi, mp);
                ncm.put(mp, pi);
                ports.add(mp);
                LayoutEdge in = net.createEdge(mp, mp);
                ecm.setCost(in, 0.0);
                preferred[i] = in;
            }
        }
        // nodes lists only port nodes, in creation order. Per-edge nodes are added later and are
        // never checked for overflow.
        GraphNode[] nodes = new GraphNode[ports.size()];
        ports.toArray(nodes);
        // load counts, per port node index, how many edges currently prefer that port. It is sized
        // by the network's node count before any per-edge node is added.
        int[] load = new int[net.getNodeCount()];
        double initialCosts = 0.0;
        LayoutEdge[][] inss = new LayoutEdge[edges.length][];
        // For each edge, create its node and link every matching candidate port to it at that
        // port's cost. The cheapest link becomes the starting choice, and its cost adds to
        // initialCosts.
        for (int j = 0; j < len; ++j) {
            LayoutEdge e = edges[j];
            GraphNode mid = net.addNode();
            targets[j] = mid;
            // Starting at Double.MAX_VALUE guarantees that the first matching link becomes
            // preferred.
            double minCosts = Double.MAX_VALUE;
            boolean connected = false;
            NodePortInfo info = infos.getEdgeInfo(e);
            Collection portsForEdge = null;
            if (incoming) {
                portsForEdge = info.getPrimaryPorts();
            } else {
                portsForEdge = info.getSecondaryPorts();
            }
            if (portsForEdge != null && portsForEdge.size() > 0) {
                for (PortCostInfo pi : (Collection<PortCostInfo>) portsForEdge) {
                    if ((pi.getSideFlags() & mask) != 0) {
                        connected = true;
                        GraphNode mp = (GraphNode) infoToNode.get(pi);
                        LayoutEdge in = net.createEdge(mp, mid);
                        double costs = pi.getCost();
                        ecm.setCost(in, costs);
                        // The strict comparison keeps the earliest link among equal costs.
                        // Switching the starting choice moves one unit of load from the previously
                        // preferred port to the new one, so each edge counts toward exactly one
                        // port.
                        if (costs < minCosts) {
                            if (preferred[j] != null) {
                                int index = preferred[j].getSource().getIndex();
                                load[index] -= 1;
                            }
                            preferred[j] = in;
                            minCosts = costs;
                            load[mp.getIndex()] += 1;
                        }
                    }
                }
            }
            if (!connected) {
                if (entries.size() == 0) {
                    // Placeholder case: the self-loop from the earlier pass becomes a link from
                    // the placeholder to this edge's node, and a second zero-cost link is added.
                    // Load is set to 1 because no other edge uses this port.
                    GraphNode mp = preferred[j].getSource();
                    net.redirect(preferred[j], mp, mid);
                    LayoutEdge in = net.createEdge(mp, mid);
                    double costs = 0.0;
                    ecm.setCost(in, costs);
                    minCosts = costs;
                    load[mp.getIndex()] = 1;
                } else {
                    // Otherwise the edge may take any provider entry, each at its own cost,
                    // starting from the cheapest.
                    for (int k = 0; k < entries.size(); ++k) {
                        PortAssignmentInfo.PortCostEntry entry = (PortAssignmentInfo.PortCostEntry) entries.get(k);
                        GraphNode mp = (GraphNode) infoToNode.get(entry.getCostInfo());
                        LayoutEdge in = net.createEdge(mp, mid);
                        double costs = entry.getCostInfo().getCost();
                        ecm.setCost(in, costs);
                        if (costs < minCosts) {
                            if (preferred[j] != null) {
                                int index = preferred[j].getSource().getIndex();
                                load[index] -= 1;
                            }
                            preferred[j] = in;
                            minCosts = costs;
                            load[mp.getIndex()] += 1;
                        }
                    }
                }
            }
            // Snapshots the links into the edge's node. These are the only alternatives
            // perturbAssignment picks from, so an edge with a single link never changes.
            inss[j] = new LayoutEdge[mid.getInDegree()];
            LayoutEdge ie;
            int i;
            for (i = 0, ie = mid.getFirstInEdge(); i < inss[j].length; ie = ie.getNextInEdge(), ++i) {
                inss[j][i] = ie;
            }
            // initialCosts sums each edge's cheapest link cost, the lowest link total any choice
            // from inss can reach. Annealing stops as soon as the total cost is no longer above
            // it.
            initialCosts += minCosts;
        }
        // annealSide rewrites preferred and load in place, and applyAssignment then reads the
        // final preferred links.
        annealSide(targets, nodes, edges, preferred, ecm, ncm, load, portOrder, order, incoming, v, initialCosts, net, inss);
        applyAssignment(edges, preferred, ncm, graph, incoming, sink);
    }

    /**
     * Returns a fixed bitmask chosen by portStyle and direction; reorderSide keeps only candidates
     * whose side flags share at least one bit with it. Any style other than 1, 2 and 3 falls to
     * the default mask.
     */
    private int getSideMask(boolean incoming) {
        int mask = 0;
        if (incoming) {
            switch (portStyle) {
                case 1:
                    mask = 235;
                    break;
                case 2:
                    mask = 238;
                    break;
                case 3:
                    mask = 231;
                    break;
                default:
                    mask = 237;
            }
        } else {
            switch (portStyle) {
                case 1:
                    mask = 215;
                    break;
                case 2:
                    mask = 221;
                    break;
                case 3:
                    mask = 219;
                    break;
                default:
                    mask = 222;
            }
        }
        return mask;
    }

    /**
     * Runs simulated annealing over preferred. The start temperature equals the network's edge
     * count; there are at most 20 rounds of up to 20 times that many steps, and the temperature
     * cools by 0.85 after each round. Both loops stop once the cost is no longer above
     * initialCosts. preferred and load are changed in place and, on return, hold the cheapest
     * state seen.
     */
    private void annealSide(GraphNode[] targets, GraphNode[] nodes, LayoutEdge[] edges, LayoutEdge[] preferred, EdgeCostMap ecm, NodeCostMap ncm, int[] load, Comparator portOrder, Comparator edgeOrder, boolean incoming, GraphNode v, double initialCosts, FlowNetwork net, LayoutEdge[][] inss) {
        double costs = computeCost(targets, nodes, edges, preferred, ecm, ncm, load, portOrder, edgeOrder);
        double minimalFoundCosts = costs;
        // The best state is copied so that later accepted worse moves cannot lose it.
        int[] minimalFoundLoad = new int[load.length];
        System.arraycopy(load, 0, minimalFoundLoad, 0, load.length);
        LayoutEdge[] minimalFoundAssignment = new LayoutEdge[preferred.length];
        System.arraycopy(preferred, 0, minimalFoundAssignment, 0, preferred.length);
        // These buffers hold the state from before each step, so a rejected move can be undone.
        int[] newLoad = new int[load.length];
        LayoutEdge[] newPreferred = new LayoutEdge[preferred.length];
        // A fixed seed in deterministic mode gives the same move sequence for identical input;
        // otherwise the default-constructed generator is used.
        SeededRandom random = (deterministic) ? new SeededRandom(4242L) : new SeededRandom();
        double temp = net.getEdgeCount();
        for (int s = 0; s < 20 && costs > initialCosts; ++s) {
            int max = 20 * net.getEdgeCount();
            while (costs > initialCosts && max-- > 0) {
                double previousCosts = costs;
                System.arraycopy(load, 0, newLoad, 0, load.length);
                System.arraycopy(preferred, 0, newPreferred, 0, preferred.length);
                // A step in which no edge changes its link is neither scored nor recorded, but
                // still uses up one of the round's steps.
                if (perturbAssignment(targets, preferred, inss, load, random)) {
                    costs = computeCost(targets, nodes, edges, preferred, ecm, ncm, load, portOrder, edgeOrder);
                    double delta = costs - previousCosts;
                    // A worse state is kept with probability exp(-delta / temp). With delta 10 and
                    // temp 20 the ratio is about 0.61, so the move is undone about 39 percent of
                    // the time. Equal or better states are always kept.
                    if (delta > 0) {
                        double ratio = Math.exp(-delta / temp);
                        double pSkip = 1.0D - ratio;
                        if (random.nextDouble() < pSkip) {
                            // The undo restores the snapshot and the previous cost together, so
                            // costs always matches preferred and load.
                            System.arraycopy(newLoad, 0, load, 0, load.length);
                            System.arraycopy(newPreferred, 0, preferred, 0, preferred.length);
                            costs = previousCosts;
                        }
                    }
                    // The best-so-far check runs after the keep-or-undo decision, so it records
                    // only states that were kept.
                    if (costs < minimalFoundCosts) {
                        minimalFoundCosts = costs;
                        System.arraycopy(load, 0, minimalFoundLoad, 0, load.length);
                        System.arraycopy(preferred, 0, minimalFoundAssignment, 0, preferred.length);
                    }
                }
            }
            // Starting from 40, for example, the temperature after three rounds is 40 × 0.85³,
            // about 24.6.
            temp *= 0.85;
        }
        // The current state may be a worse one accepted later on, so the best recorded state is
        // restored.
        if (costs > minimalFoundCosts) {
            costs = minimalFoundCosts;
            System.arraycopy(minimalFoundLoad, 0, load, 0, load.length);
            System.arraycopy(minimalFoundAssignment, 0, preferred, 0, minimalFoundAssignment.length);
        }
    }

    /**
     * For each edge, the port is the value of the preferred link's source node, with a provider
     * entry unwrapped to its PortCostInfo. The result lands at the target end for incoming edges
     * and at the source end for outgoing ones.
     */
    private void applyAssignment(LayoutEdge[] edges, LayoutEdge[] preferred, NodeCostMap ncm, LayoutGraph g, boolean incoming, EdgeLabelSink sink) {
        for (int i = 0; i < edges.length; ++i) {
            LayoutEdge e = edges[i];
            Object portValue = ncm.get(preferred[i].getSource());
            PortCostInfo port = null;
            if (portValue instanceof PortAssignmentInfo.PortCostEntry) {
                port = ((PortAssignmentInfo.PortCostEntry) portValue).getCostInfo();
            } else {
                port = (PortCostInfo) portValue;
            }
            applyEdgeResult(g, e, port, !incoming, sink);
        }
    }

    /**
     * Records the port's side label through the sink for the chosen end. When the port has an
     * offset, it also sets that end's point from the offsets for the current portStyle; without an
     * offset, the point is left as it was.
     */
    private void applyEdgeResult(LayoutGraph g, LayoutEdge e, PortCostInfo port, boolean source, EdgeLabelSink sink) {
        sink.place(e, source, buildEdgeLabel(port, source));
        if (port.hasOffset()) {
            if (source) {
                g.setSourcePoint(e, new RectangleD(port.getOffsetX(portStyle), port.getOffsetY(portStyle)));
            } else {
                g.setTargetPoint(e, new RectangleD(port.getOffsetX(portStyle), port.getOffsetY(portStyle)));
            }
        }
    }

    /**
     * Picks a label code from the cyclic index that computeSideIndex returns against reference
     * side 1, with the special side codes replaced differently for source and target ends. Index
     * 0, or any index not listed, gets the default code.
     */
    private EdgeLabelInfo buildEdgeLabel(PortCostInfo port, boolean source) {
        int side;
        if (source) {
            side = computeSideIndex(1, 2, 1, 8, 4, 2, port);
        } else {
            side = computeSideIndex(1, 1, 2, 8, 4, 1, port);
        }
        switch (side) {
            case 1:
                return EdgeLabelInfo.create((byte) 4, port.hasOffset());
            case 2:
                return EdgeLabelInfo.create((byte) 2, port.hasOffset());
            case 3:
                return EdgeLabelInfo.create((byte) 8, port.hasOffset());
            default:
                return EdgeLabelInfo.create((byte) 1, port.hasOffset());
        }
    }

    /**
     * Redraws the link of every edge that has more than one choice, uniformly from inss. Each
     * actual change moves one unit of load from the old port to the new one. Returns whether any
     * edge changed, so the caller can skip scoring when none did.
     */
    private boolean perturbAssignment(GraphNode[] targets, LayoutEdge[] preferred, LayoutEdge[][] inss, int[] load, SeededRandom rnd) {
        boolean result = false;
        for (int i = 0; i < targets.length; ++i) {
            int len = inss[i].length;
            if (len > 1) {
                int next = rnd.nextInt(len);
                LayoutEdge ne = inss[i][next];
                LayoutEdge pi = preferred[i];
                if (pi != ne) {
                    result = true;
                    int sourceIndex = preferred[i].getSource().getIndex();
                    --load[sourceIndex];
                    preferred[i] = ne;
                    sourceIndex = ne.getSource().getIndex();
                    ++load[sourceIndex];
                }
            }
        }
        return result;
    }

    /**
     * Totals the current assignment: the sum of the chosen links' costs, plus crossingCost for
     * every pair i < j whose ports compare opposite to their edges, plus overflowPenalty per edge
     * above capacity on provider ports. The pair loop makes this quadratic in the number of edges.
     */
    private double computeCost(GraphNode[] targets, GraphNode[] nodes, LayoutEdge[] edges, LayoutEdge[] preferred, EdgeCostMap ecm, NodeCostMap ncm, int[] load, Comparator portOrder, Comparator edgeOrder) {
        double costs = 0;
        double crossingCost = this.crossingCost;
        double overflowPenalty = this.overflowPenalty;
        for (int i = 0; i < targets.length; ++i) {
            LayoutEdge pi = edges[i];
            LayoutEdge ei = preferred[i];
            costs += ecm.getCost(ei);
            Object portValue = ncm.get(ei.getSource());
            PortCostInfo mpi1;
            if (portValue instanceof PortAssignmentInfo.PortCostEntry) {
                mpi1 = ((PortAssignmentInfo.PortCostEntry) portValue).getCostInfo();
            } else {
                mpi1 = (PortCostInfo) portValue;
            }
            int crossings = 0;
            for (int j = i + 1; j < targets.length; ++j) {
                portValue = ncm.get(preferred[j].getSource());
                PortCostInfo mpi2;
                if (portValue instanceof PortAssignmentInfo.PortCostEntry) {
                    mpi2 = ((PortAssignmentInfo.PortCostEntry) portValue).getCostInfo();
                } else {
                    mpi2 = (PortCostInfo) portValue;
                }
                LayoutEdge pj = edges[j];
                // If port i sorts before port j while edge i sorts after edge j, that is one
                // crossing. When either comparison returns 0, nothing is added.
                int eCompare = portOrder.compare(mpi1, mpi2);
                if (eCompare < 0) {
                    if (edgeOrder.compare(pi, pj) > 0) {
                        crossings = crossings + 1;
                    }
                } else if (eCompare > 0) {
                    if (edgeOrder.compare(pi, pj) < 0) {
                        crossings = crossings + 1;
                    }
                }
            }
            costs = costs + (crossings * crossingCost);
        }
        // Only nodes holding a PortCostEntry have a capacity, so plain candidate ports never
        // overflow. For example, a load of 3 on a port of capacity 1 adds 2 × overflowPenalty,
        // which is 200 with the default.
        for (int i = 0; i < nodes.length; ++i) {
            GraphNode mp = nodes[i];
            Object portValue = ncm.get(mp);
            if (portValue instanceof PortAssignmentInfo.PortCostEntry) {
                PortAssignmentInfo.PortCostEntry entry = (PortAssignmentInfo.PortCostEntry) portValue;
                int occupation = load[mp.getIndex()] - entry.getCapacity();
                if (occupation > 0) {
                    costs += occupation * overflowPenalty;
                }
            }
        }
        return costs;
    }

    /**
     * Side codes 16, 32, 128, 64 and 255 are first replaced by the given sides; sides 1, 4, 2 and 8
     * then map to the cyclic indices 0 to 3. Returns the cyclic distance of the port's index from
     * the index of the reference side {@code referenceSide}.
     */
    final int computeSideIndex(int referenceSide, int sideFor16, int sideFor32, int sideFor128, int sideFor64, int sideFor255, PortCostInfo info) {
        int index = 0;
        int side = info.getSideCode(portStyle);
        switch (side) {
            case 16:
                side = sideFor16;
                break;
            case 32:
                side = sideFor32;
                break;
            case 64:
                side = sideFor64;
                break;
            case 128:
                side = sideFor128;
                break;
            case 255:
                side = sideFor255;
                break;
            default:
                break;
        }
        // Any side outside 1, 2, 4 and 8 after replacement leaves index at 0, the same as side 1.
        switch (side) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 2;
                break;
            case 4:
                index = 1;
                break;
            case 8:
                index = 3;
                break;
        }
        int referenceIndex = 0;
        // The reference side goes through the same replacement, so the replacement arguments also
        // affect it when it is one of the special codes.
        side = referenceSide;
        switch (side) {
            case 16:
                side = sideFor16;
                break;
            case 32:
                side = sideFor32;
                break;
            case 64:
                side = sideFor64;
                break;
            case 128:
                side = sideFor128;
                break;
            case 255:
                side = sideFor255;
                break;
            default:
                break;
        }
        switch (side) {
            case 1:
                referenceIndex = 0;
                break;
            case 2:
                referenceIndex = 2;
                break;
            case 4:
                referenceIndex = 1;
                break;
            case 8:
                referenceIndex = 3;
                break;
        }
        // Wrapping by 4 keeps the result in 0 to 3. For example, a port at index 1 against
        // reference index 2 becomes 5 − 2 = 3.
        if (index < referenceIndex) {
            index = index + 4;
        }
        return index - referenceIndex;
    }

    /**
     * The style with respect to which ports have to specified for they should be valuated.
     */
    private byte portStyle = 0;

    /**
     * The style is read by getSideMask, computeSideIndex and the offset lookups, so changing it
     * changes which candidates match and how they are ordered.
     */
    public void setPortStyle(byte style) {
        this.portStyle = style;
    }

    public byte getPortStyle() {
        return portStyle;
    }

    /**
     * Orders ports for incoming edges in crossing counts. Ports differ first by cyclic side index
     * relative to side 2, but ports with identical side flags count as the same side. Within one
     * side, they are ordered by a key only when both carry an offset; otherwise they compare
     * equal.
     */
    final class AscendingPortComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            PortCostInfo pi1 = (PortCostInfo) o1;
            PortCostInfo pi2 = (PortCostInfo) o2;
            if (pi1 == pi2) {
                return 0;
            }
            int result = 0;
            int index1 = computeSideIndex(2, 1, 2, 8, 4, 1, pi1);
            int index2 = computeSideIndex(2, 1, 2, 8, 4, 1, pi2);
            if (pi1.getSideFlags() == pi2.getSideFlags()) {
                result = 0;
            } else {
                result = index1 - index2;
            }
            if (result == 0) {
                if (pi1.hasOffset()) {
                    if (pi2.hasOffset()) {
                        double comparisonValue = 0.0D;
                        // At index 0 and 1, ports order descending by primary and secondary key
                        // respectively; at index 3, ascending by secondary key; at any other
                        // index, ascending by primary key.
                        switch (index1) {
                            case PortSideConstants.SIDE_NONE:
                                comparisonValue = pi2.getPrimaryKey() - pi1.getPrimaryKey();
                                break;
                            case PortSideConstants.SIDE_LEFT:
                                comparisonValue = pi2.getSecondaryKey() - pi1.getSecondaryKey();
                                break;
                            case PortSideConstants.SIDE_BOTH:
                                comparisonValue = pi1.getSecondaryKey() - pi2.getSecondaryKey();
                                break;
                            default:
                                comparisonValue = pi1.getPrimaryKey() - pi2.getPrimaryKey();
                        }
                        // Reduces the double difference to its sign, so fractional differences
                        // still decide the order.
                        return (comparisonValue > 0.0D) ? 1 : ((comparisonValue < 0.0D) ? -1 : 0);
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            } else {
                return result;
            }
        }
    }

    /**
     * Works like AscendingPortComparator, but relative to reference side 1 and with different
     * replacements for codes 16, 32 and 255; this is the order used for outgoing edges.
     */
    final class DescendingPortComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            PortCostInfo pi1 = (PortCostInfo) o1;
            PortCostInfo pi2 = (PortCostInfo) o2;
            if (pi1 == pi2) {
                return 0;
            }
            int result = 0;
            int index1 = computeSideIndex(1, 2, 1, 8, 4, 2, pi1);
            int index2 = computeSideIndex(1, 2, 1, 8, 4, 2, pi2);
            if (pi1.getSideFlags() == pi2.getSideFlags()) {
                result = 0;
            } else {
                result = index1 - index2;
            }
            if (result == 0) {
                if (pi1.hasOffset()) {
                    if (pi2.hasOffset()) {
                        double comparisonValue = 0.0D;
                        switch (index1) {
                            case PortSideConstants.SIDE_NONE:
                                comparisonValue = pi2.getPrimaryKey() - pi1.getPrimaryKey();
                                break;
                            case PortSideConstants.SIDE_LEFT:
                                comparisonValue = pi2.getSecondaryKey() - pi1.getSecondaryKey();
                                break;
                            case PortSideConstants.SIDE_BOTH:
                                comparisonValue = pi1.getSecondaryKey() - pi2.getSecondaryKey();
                                break;
                            default:
                                comparisonValue = pi1.getPrimaryKey() - pi2.getPrimaryKey();
                        }
                        return (comparisonValue > 0.0D) ? 1 : ((comparisonValue < 0.0D) ? -1 : 0);
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            } else {
                return result;
            }
        }
    }

    /**
     * Sorts provider ports of incoming edges in the pairing case. Ports with identical side flags
     * compare equal at once. Otherwise the order is ascending by side index relative to side 2,
     * and within one side a port with an offset comes before one without.
     */
    final class SecondaryOrderComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            PortCostInfo pi1 = (PortCostInfo) o1;
            PortCostInfo pi2 = (PortCostInfo) o2;
            if (pi1 == pi2) {
                return 0;
            }
            if (pi1.getSideFlags() == pi2.getSideFlags()) {
                return 0;
            }
            int index1 = computeSideIndex(2, 1, 2, 8, 4, 1, pi1);
            int index2 = computeSideIndex(2, 1, 2, 8, 4, 1, pi2);
            if (index1 == index2) {
                if (pi1.hasOffset() && pi2.hasOffset()) {
                    double comparisonValue = 0.0D;
                    switch (index1) {
                        case PortSideConstants.SIDE_NONE:
                            comparisonValue = pi2.getPrimaryKey() - pi1.getPrimaryKey();
                            break;
                        case PortSideConstants.SIDE_LEFT:
                            comparisonValue = pi2.getSecondaryKey() - pi1.getSecondaryKey();
                            break;
                        case PortSideConstants.SIDE_BOTH:
                            comparisonValue = pi1.getSecondaryKey() - pi2.getSecondaryKey();
                            break;
                        default:
                            comparisonValue = pi1.getPrimaryKey() - pi2.getPrimaryKey();
                    }
                    return (comparisonValue > 0.0D) ? 1 : ((comparisonValue < 0.0D) ? -1 : 0);
                } else if (pi1.hasOffset()) {
                    return -1;
                } else if (pi2.hasOffset()) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return index1 - index2;
            }
        }
    }

    /**
     * Outgoing counterpart with no shortcut on equal side flags: a higher side index relative to
     * side 1 comes first, and offset ports come first within a side. Both the key expressions and
     * the return signs are inverted, which leaves the same key order as DescendingPortComparator
     * for a given index.
     */
    final class ReverseSecondaryComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            PortCostInfo pi1 = (PortCostInfo) o1;
            PortCostInfo pi2 = (PortCostInfo) o2;
            if (pi1 == pi2) {
                return 0;
            }
            int index1 = computeSideIndex(1, 2, 1, 8, 4, 2, pi1);
            int index2 = computeSideIndex(1, 2, 1, 8, 4, 2, pi2);
            if (index1 == index2) {
                if (pi1.hasOffset() && pi2.hasOffset()) {
                    double comparisonValue = 0.0D;
                    switch (index1) {
                        case PortSideConstants.SIDE_NONE:
                            comparisonValue = pi1.getPrimaryKey() - pi2.getPrimaryKey();
                            break;
                        case PortSideConstants.SIDE_LEFT:
                            comparisonValue = pi1.getSecondaryKey() - pi2.getSecondaryKey();
                            break;
                        case PortSideConstants.SIDE_BOTH:
                            comparisonValue = pi2.getSecondaryKey() - pi1.getSecondaryKey();
                            break;
                        default:
                            comparisonValue = pi2.getPrimaryKey() - pi1.getPrimaryKey();
                    }
                    return (comparisonValue > 0.0D) ? -1 : ((comparisonValue < 0.0D) ? 1 : 0);
                } else if (pi1.hasOffset()) {
                    return -1;
                } else if (pi2.hasOffset()) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return (index2 - index1);
            }
        }
    }
}
