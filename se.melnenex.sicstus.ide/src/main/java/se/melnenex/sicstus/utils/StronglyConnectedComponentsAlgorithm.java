/*
 * Finds strongly connected components with Tarjan's depth-first numbering. Each node gets a visit
 * number and a lowlink, and stays on a stack until the root of its component is found; that root
 * then pops the whole component. The graph is given by a successor function and explored lazily
 * from the start nodes, with one Node record per distinct element. A recursive traversal and one
 * that simulates recursion with a LIFO stack of tasks share this state. Only components with at
 * least two members are reported, as a map from each member to the shared member set.
 */
package se.melnenex.sicstus.utils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * An implementation of an algorithm to find the strongly
 * connected components (SCCs) of a graph.
 * 
 * The search algorithm implemented is based on depth-first search.
 * There is a recursive variant and a non-recursive variant, the latter
 * implemented by pushing "tasks" on a work queue.
 */
public class StronglyConnectedComponentsAlgorithm<T> {
    /**
     * Tarjan stack of visited nodes whose component is not yet complete.
     */
    private final ArrayDeque<Node<T>> iStack = new ArrayDeque<>();
    /**
     * Visit counter, incremented before use, so numbers start at 1 and 0 means unvisited.
     */
    private int i = 0;
    /**
     * Raw components keyed by their root element, before collectSCCS filters them.
     */
    private Map<T, Set<T>> iSCCs = new HashMap<>();
    private Map<T, Node<T>> iNodes = new HashMap<>();
    private Function<T, Iterable<T>> iSuccessors;
    /**
     * Pending tasks of the non-recursive traversal, used as a stack: tasks are added at the end
     * and taken from the end.
     */
    private final ArrayDeque<Runnable> iTodo = new ArrayDeque<>();

    /** @see #apply(Iterable, Function) */
    protected StronglyConnectedComponentsAlgorithm() {}

    /** @see #apply(Iterable, Function) */
    public StronglyConnectedComponentsAlgorithm(Function<T, Iterable<T>> successors) {
        this.iSuccessors = successors;
    }

    private static class Node<T> {
        private int number;
        private int lowlink;
        private boolean onStack;
        public T t;
        public Node(T n) { this.t = n; }
        /** For debugging */
        @Override
        public String toString() {
            return "<Node number=" + number
                + ", lowlink=" + lowlink
                + (onStack ? ", onStack" : "")
                + ": " + t + ">";
        }
    } 

    /**
     * An implementation of an algorithm to find the strongly
     * connected components (SCCs) of a graph.
     * 
     * The return value is a map from each node n in an non-trivial SCC,
     * to its corresponding SCC sub-graph.
     * 
     * @param nodes starting nodes
     * @param successors successor function from
     *        nodes.
     */
    public static
    <T> Map<T, Set<T>>
    apply(Iterable<T> nodes, Function<T, Iterable<T>> successors) {
        StronglyConnectedComponentsAlgorithm<T> algo
            = new StronglyConnectedComponentsAlgorithm<>(successors);

        Map<T, Set<T>> resultNonRec = algo.applyNonRec(nodes);
        Map<T, Set<T>> resultRec = null;
        // The returned map comes from the non-recursive pass; the recursive pass runs only when
        // assertions are enabled.
        assert Utils.invariant(resultNonRec.equals(resultRec = algo.applyRec(nodes)));
        Utils.ignore(resultRec);
        return resultNonRec;
    }    
    private Map<T, Set<T>> applyRec(Iterable<T> nodes) {
        mainAlgorithmRec(nodes); 
        return collectSCCS();
    }    
    private Map<T, Set<T>> applyNonRec(Iterable<T> nodes) {
        mainAlgorithmNonRec(nodes);
        return collectSCCS();
    }
    private void mainAlgorithmNonRec(Iterable<T> nodes) {
        for (T n : nodes) {
            Node<T> w = getNode(n);
            // Start nodes already reached from an earlier start are skipped.
            if (!marked(w)) {
                strongConnectNonRecOuter(w);
            }
        }
    }
    
    private void enqueueTask(Runnable task) {
        iTodo.addLast(task);
    }
    private void drainTodo() {
        Runnable next;
        while ((next = iTodo.pollLast()) != null) {
            next.run();
        }
    }
    
    private void strongConnectNonRecOuter(Node<T> v) {
        strongConnectNonRecInner(v);
        drainTodo();
    }

    private void strongConnectNonRecInner(Node<T> v) {
        v.number = ++i;
        v.lowlink = i;
        push(v);
        // The root check is queued first. Because the queue is LIFO, it runs after every successor
        // task queued below and after all their descendants.
        enqueueTask(() -> {
            if (v.lowlink == v.number) {
                Node<T> w = pop();
                assert w.number >= v.number;
                if (w != v) {
                    Set<T> scc = new HashSet<>();
                    scc.add(w.t);
                    do {
                        w = pop();
                        assert w.number >= v.number;
                        scc.add(w.t);
                    } while (w != v);
                    iSCCs.put(v.t, scc);
                }
            }            
        });
        for (T succ : successors(v)) {
            Node<T> w = getNode(succ);
            // Marking is tested when the task runs, not now, because a successor handled earlier
            // may have visited w in the meantime.
            enqueueTask(() -> {
                if (!marked(w)) {
                    // The lowlink update is queued before the visit of w, so the visit runs first
                    // and its own tasks sit above the update. The update therefore sees w's final
                    // lowlink, as after a recursive return.
                    enqueueTask(() -> {
                        v.lowlink = Math.min(v.lowlink, w.lowlink);
                    });
                    enqueueTask(() -> strongConnectNonRecInner(w));
                } else if (w.number < v.number && stackContains(w)) {
                        v.lowlink = Math.min(v.lowlink, w.number);
                }
            });
        }
    }
    
    private Map<T, Set<T>> collectSCCS() {
        Map<T, Set<T>> sccs = new HashMap<>();
        for (Map.Entry<T, Set<T>> e : iSCCs.entrySet()) {
            T key = e.getKey();
            Set<T> scc = e.getValue();
            assert Utils.invariant(scc.contains(key));
            // Only non-trivial SCCs are kept
            if (scc.size() > 1) {
                // Every member maps to the same Set instance. For example, edges a to b and b to a
                // give one root entry {a, b}, stored under both a and b. A lone node, even with an
                // edge to itself, never gets here, since its root pop yields only itself.
                for (T x : scc)
                    sccs.put(x, scc);
            }
            // otherwise, do not add
        }
        return sccs;
    }

    private void mainAlgorithmRec(Iterable<T> nodes) {
        for (T n : nodes) {
            Node<T> w = getNode(n);
            if (!marked(w)) {
                strongConnect(w);
            }
        }
    }

    private void strongConnect(Node<T> v) {
        v.number = ++i;
        v.lowlink = i;
        push(v);
        for (T succ : successors(v)) {
            Node<T> w = getNode(succ);
            if (!marked(w)) {
                strongConnect(w);
                v.lowlink = Math.min(v.lowlink, w.lowlink);
            } else if (w.number < v.number && stackContains(w)) {
                v.lowlink = Math.min(v.lowlink, w.number);
            }
        }
        // v is a root when no descendant reached a node numbered lower than v. Everything above v
        // on the stack then belongs to v's component.
        if (v.lowlink == v.number) {
            Node<T> w = pop();
            assert w.number >= v.number;
            // A root that pops only itself forms a one-node component, which is not stored.
            if (w != v) {
                Set<T> scc = new HashSet<>();
                scc.add(w.t);
                do {
                    w = pop();
                    assert w.number >= v.number;
                    scc.add(w.t);
                } while (w != v);
                iSCCs.put(v.t, scc);
            }
        }
    }

    private Node<T> pop() {
        Node<T> w = iStack.pop();
        assert w.onStack;
        w.onStack = false;
        return w;
    }

    /**
     * push and pop keep onStack in step with iStack, so stackContains is a field read instead of a
     * linear search of the deque.
     */
    private void push(Node<T> v) {
        assert !v.onStack;
        iStack.push(v);
        v.onStack = true;
    }
    private boolean stackContains(Node<T> w) {
        assert w.onStack == iStack.contains(w);
        return w.onStack;
    }
    private Node<T> getNode(T n) {
        // Creates one Node per distinct element, by equals and hashCode, the first time the
        // element is seen.
        return iNodes.computeIfAbsent(n, Node::new);
    }
    private boolean marked(Node<T> w) {
        return w.number != 0;
    }

    private Iterable<T> successors(Node<T> v) {
        return iSuccessors.apply(v.t);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String prefix = "";
        sb.append("<SCCSs ");
        // Lists each stored component by its root, one per line.
        for (Map.Entry<T, Set<T>> e : iSCCs.entrySet()) {
            sb.append(prefix)
                .append(e.getKey())
                .append(" ==> ")
                .append(e.getValue());
            prefix = "\n";
        }
        sb.append(">");
        return sb.toString();
    }
}
