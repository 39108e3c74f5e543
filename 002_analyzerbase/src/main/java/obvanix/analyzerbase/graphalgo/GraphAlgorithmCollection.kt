/*
 * Graph helpers over Element nodes joined by SElementAssociation edges, which sit in outgoing and
 * incoming lists. The companion functions find a path between two elements depth first: along edge
 * direction, along both directions, or with an explicit stack instead of recursion. The recursive
 * searches thread one visited set through every call. topologicalSort orders nodes by calling
 * remove() on their edges as it goes. The instance methods walk outgoing edges to report duplicate
 * targets, fixed-length and complete chains, the longest chains with their cycles through
 * RecordStack, and leaves touched by no edge.
 */
package obvanix.analyzerbase.graphalgo

import java.util.Stack
import obvanix.analyzerbase.data.CyclicGraphException
import obvanix.analyzerbase.data.Element
import obvanix.analyzerbase.data.ElementGraphModel
import obvanix.analyzerbase.data.SElementAssociation
import obvanix.analyzerbase.data.StoppedTraversingException
import obvanix.analyzerbase.data.TraverseVisitor
import obvanix.analyzerbase.data.Triple

class GraphAlgorithmCollection {

  companion object {
    /**
     * Tries thisElem to b first, then b to thisElem with a fresh visited set, so a path exists if
     * either direction does. For example, with only b→c→thisElem it returns [b, c, thisElem]. It
     * returns an empty list when neither direction connects.
     */
    fun directedConnectionBetween(thisElem: Element, b: Element): List<Element> {
      var x = this.directedConnectionBetween(thisElem, b, HashSet())
      if (x == null) {
        x = this.directedConnectionBetween(b, thisElem, HashSet())
        if (x == null) {
          return ArrayList()
        }

      }
      return x
    }

    /**
     * preventCycles is shared by the whole search, so a node explored on one branch is never
     * entered again from another. The result is the first path found, not the shortest, and null
     * means no path.
     */
    fun directedConnectionBetween(thisElem: Element, b: Element, preventCycles: HashSet<Element>): List<Element>? {
      if (preventCycles.contains(thisElem)) {
        return null
      }
      preventCycles.add(thisElem)
      if (thisElem === b) {
        return listOf(b)
      }
      if (thisElem.outgoing != null) {
        for (ea in thisElem.outgoing!!) {
          if (ea.to === b) {
            return mutableListOf(thisElem, b)
          } else {
            val route = directedConnectionBetween(ea.to!!, b, preventCycles)
            if (route != null) {
              val tmp = ArrayList<Element>()
              tmp.add(thisElem)
              tmp.addAll(route)
              return tmp
            }
          }
        }
      }
      return null
    }

    fun undirectedConnectionBetween(a: Element, b: Element): List<Element> {
      val x = this.undirectedConnectionBetween(a, b, HashSet())
      return if (x == null) ArrayList() else x
    }

    /**
     * Like the directed search, but when no outgoing edge leads to b it also walks incoming edges
     * backwards from their source. A path may therefore mix both directions.
     */
    fun undirectedConnectionBetween(thisElem: Element, b: Element, preventCycles: HashSet<Element>): List<Element>? {
      if (preventCycles.contains(thisElem)) {
        return null
      }
      preventCycles.add(thisElem)
      if (thisElem === b) {
        return listOf(b)
      }
      if (thisElem.outgoing != null) {
        for (ea in thisElem.outgoing!!) {
          if (ea.to === b) {
            return mutableListOf(thisElem, b)
          } else {
            val route = undirectedConnectionBetween(ea.to!!, b, preventCycles)
            if (route != null) {
              val tmp = ArrayList<Element>()
              tmp.add(thisElem)
              tmp.addAll(route)
              return tmp
            }
          }
        }
      }
      if (thisElem.incoming != null) {
        for (ea in thisElem.incoming!!) {
          if (ea.from === b) {
            return mutableListOf(thisElem, b)
          } else {
            val route = undirectedConnectionBetween(ea.from!!, b, preventCycles)
            if (route != null) {
              val tmp = ArrayList<Element>()
              tmp.add(thisElem)
              tmp.addAll(route)
              return tmp
            }
          }
        }
      }
      return null
    }

    @Throws(CyclicGraphException::class)
    fun topologicalSort(nodes: List<Element>): List<Element> {
      val s = Stack<Element>()
      val l = ArrayList<Element>()
      for (node in nodes) {
        if (node.incoming == null) {
          s.add(node)
        }
      }

      while (!s.isEmpty()) {
        val n = s.pop()
        l.add(n)
        if (n.outgoing != null)
          for (ea in n.outgoing!!) {
            val m = ea.to
            ea.remove()
            if (!m!!.hasIncomingAssociations()) {
              s.push(m)
            }
          }
      }
      // A node that still has associations after the sweep lies on or behind a cycle. The message
      // names one of its remaining edges, incoming if it has one.
      for (x in nodes) {
        if (x.hasDirectAssociations()) {
          if (x.hasIncomingImmediateAssociations()) {
            throw CyclicGraphException("Cycle in the graph from node " + x.incoming!![0].from!!.buildPath() + " to node " + x.buildPath())
          } else {
            throw CyclicGraphException("Cycle in the graph from node " + x.buildPath() + " to node " + x.outgoing!![0].to!!.buildPath())
          }
        }
      }
      // A size mismatch is only printed, and the partial order is still returned.
      if (l.size != nodes.size) {
        System.err.println("Internal error")
      }
      return l
    }

    /**
     * Iterative depth-first search over both edge directions. A node is marked processed when
     * pushed, so each is pushed at most once. It returns the path from thisElem to b, or an empty
     * list when b is never reached.
     */
    fun undirectedConnectionBetweenUsingStack(thisElem: Element, b: Element): List<Element> {
      val stack = Stack<Element>()
      stack.add(thisElem)
      // The travstack maps every node pushed to the node it was reached from, so the path is read
      // back from b.
      val travstack = HashMap<Element, Element>()
      val currentPath = ArrayList<Element>()
      val processed = HashSet<Element>()
      processed.add(thisElem)
      while (!stack.empty()) {
        val a = stack.pop()
        // b itself is never pushed, because it is handled as soon as it is seen, so this only
        // matches when thisElem is b.
        if (a === b) {
          currentPath.add(b)
          break
        }
        // Outgoing and incoming edges are both followed.
        if (a.outgoing != null || a.incoming != null) {

          var found = false
          for (other in a.outgoing.orEmpty().map { it.to!! } + a.incoming.orEmpty().map { it.from!! }) {
            if (other === b) {
              travstack[b] = a
              var e: Element? = b
              // Walks parents back from b and prepends each one; the start has no entry, which
              // ends the loop. For a–c–b: travstack holds c→a and b→c, giving [a, c, b].
              while (e != null) { currentPath.add(0, e); e = travstack[e] }
              found = true
              break
            } else if (!processed.contains(other)) {
              stack.push(other)
              travstack[other] = a
              processed.add(other)
            }
          }
          if (found) {
            break
          }
        }
      }
      return currentPath
    }
  }

  /**
   * Reports outgoing associations that share a target name and type within one element. Targets
   * are matched by name string, not identity. If traversal stops early, the trace is printed and
   * the pairs found so far are returned.
   */
  fun verifyMixedDeps(m: ElementGraphModel) : Collection<Pair<String, SElementAssociation>> {

    val out = ArrayList<Pair<String,SElementAssociation>>()

    try {
      m.traverseElements(object : TraverseVisitor {

        override fun visit(e: Element) {
          if (e.outgoing != null) {
            // Groups the outgoing associations by target name and association type
            val elementsByName = HashMap<String, ArrayList<SElementAssociation>>(e.outgoing!!.size, 0.75f)
            for (ea in e.outgoing!!) {
              // The key is the name concatenated with fetchType(), e.g. two edges to different
              // elements named "x" with the same type share one key.
              val k = ea.to!!.name + ea.fetchType()
              if (!elementsByName.containsKey(k)) {
                val l = ArrayList<SElementAssociation>()
                elementsByName[k] = l
                l.add(ea)
              } else {
                elementsByName[k]!!.add(ea)
              }
            }
            // Groups of more than one are reported, each association with its key.
            for ((k, l) in elementsByName) {
              if (l.size > 1) {
                for (ea in l) out.add(Pair(k, ea))
              }
            }
          }
        }
      })
    } catch (traversingStopped: StoppedTraversingException) {
      traversingStopped.printStackTrace()
    }

    return out;
  }

  /**
   * Finds the first simple chain that extends currentChain until it holds d elements. e itself is
   * not appended, so callers pass a chain that already contains it. For example, chain [e] with d
   * = 3 can yield [e, x, y]. Targets without outgoing edges are dead ends, and null means no chain
   * reaches d.
   */
  fun traverseOutgoing(e: Element, d: Int, currentChain: List<Element>): List<Element>? {
    if (e.outgoing != null && e.outgoing!!.isNotEmpty()) {
      for (ea in e.outgoing!!) {
        val x = ea.to
        if (!currentChain.contains(x)) {
          val currentChain2 = ArrayList(currentChain)
          currentChain2.add(x!!)
          if (currentChain2.size == d) {
            return currentChain2
          } else {
            var chain : List<Element>? = null
            if (x.outgoing != null && x.outgoing!!.isNotEmpty())
              chain = traverseOutgoing(x, d, currentChain2)
            if (chain != null) {
              return chain
            }
          }

        }
      }
    }
    return null
  }

  /**
   * For each start node from findLeafsWithoutEdges, it measures the longest outgoing chain, using
   * a fresh memo map and RecordStack. It keeps cycles longer than three nodes. It returns the
   * non-empty recorded stacks of the x longest starts, together with all kept cycles.
   */
  fun longestChains(rootNode: Element, x: Int): Pair<List<List<Element>>, List<List<Element>>> {

    val out = ArrayList<List<Element>>()
    val startNodes = ArrayList<Element>()
    rootNode.findLeafsWithoutEdges(true, startNodes)

    val chainLengths = ArrayList<Triple<Int,String,RecordStack>>()

    val allCycles = ArrayList<List<Element>>()

    for (elem in startNodes) {
      val currentChain = ArrayList<Element>()
      val st = Stack<Element>()
      st.add(elem)
      val rs = RecordStack()
      val map = HashMap<Element,Int>()
      val chainlength = traverseOutgoingLength(elem, st, map, rs)
      for (cycle in rs.cycles) {
        if (cycle.size > 3)
          allCycles.add(cycle)
      }
      chainLengths.add(Triple(chainlength, elem.buildPath(), rs))
    }
    // Sorted in descending order of chain length.
    chainLengths.sortWith(Comparator { a,b -> b.x.compareTo(a.x) })
    if (chainLengths.isNotEmpty())
      // x ≤ 0 gives an empty range, so no chains are returned.
      for (i in 0..x-1) {
        if (i < chainLengths.size) {
          val currentStack = chainLengths[i].z.current
          if (currentStack.size > 0)
            out.add(chainLengths[i].z.current)
        }
      }

    return Pair(out, allCycles)
  }

  /**
   * Returns 0 for a node without outgoing edges, otherwise 1 plus the largest result among targets
   * that themselves have outgoing edges. For a→b→c with c a leaf, c is not entered, b gives 1 and
   * a gives 2. currentStack holds the current path, and a target already on it is recorded as a
   * cycle instead of being entered.
   */
  fun traverseOutgoingLength(elem: Element, currentStack: Stack<Element>,
                             map: MutableMap<Element, Int>, rs: RecordStack): Int {
    if (elem.outgoing != null && elem.outgoing!!.isNotEmpty()) {
      var max = 0
      for (ea in elem.outgoing!!) {
        val x = ea.to!!
        if (currentStack.contains(x)) {
          rs.addCycle(currentStack, x)
        } else {
          if (x.outgoing != null && x.outgoing!!.isNotEmpty()) {
            var result = 0
              // Memoised lengths are reused unless the chain through x would outgrow the recorded
              // one, so a cycle reached through a cached node is not recorded again.
              if (map.containsKey(x) && currentStack.size + map[x]!! <= rs.current.size)
                result = map[x]!!
              else {
                currentStack.add(x)
                rs.checkPoint(currentStack)
                result = traverseOutgoingLength(x, currentStack, map, rs)
                map[x] = result
                currentStack.pop()
              }
            if (result > max)
              max = result
          }
        }
      }
      return max + 1
    }
    return 0
  }

  /**
   * Appends every association chain from e down to a node without outgoing edges. A branch that
   * would reuse an association already in the chain is dropped, not recorded, which ends walks
   * around a cycle.
   */
  fun traverseOutgoing(e: Element, chains: MutableList<MutableList<SElementAssociation>>, currentChain: List<SElementAssociation>) {
    if (e.outgoing != null) {
      for (ea in e.outgoing!!) {
        val x = ea.to
        if (!currentChain.contains(ea)) {
          val nChain = ArrayList<SElementAssociation>(currentChain)
          nChain.add(ea)
          if (x!!.outgoing == null || x.outgoing!!.isEmpty()) {
            chains.add(nChain)
          } else
            traverseOutgoing(x, chains, nChain)
        }
      }
    }
  }

  /**
   * The first pass collects both endpoints of every outgoing association. The second keeps leaf
   * elements absent from that set, so the list holds only Element values despite the List<Any>
   * type.
   */
  fun findUnconnectedLeaves(model: ElementGraphModel): List<Any> {
    val connectedNodes = HashSet<Element>()
    for (e in model.getElementIterator()) {
      if (e.outgoing != null) {
        for (ea in e.outgoing!!) {
          connectedNodes.add(ea.from!!)
          connectedNodes.add(ea.to!!)
        }
      }
    }
    val unconnectedNodes = HashSet<Element>()
    for (e in model.getElementIterator()) {
      if (!connectedNodes.contains(e)) {
        if (e.isLeaf) {
          unconnectedNodes.add(e)
        }
      }
    }
    return ArrayList<Element>(unconnectedNodes)
  }

}
