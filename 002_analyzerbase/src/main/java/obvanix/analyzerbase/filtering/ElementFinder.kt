/*
 * Walks an element tree depth first and checks each element against one attribute, handing matches
 * to the element's own checkAttr or checkAttrFromMap together with elements and sr. A parallel
 * tree, tmElem, is walked in step and matched child by child by name. It supplies the type, or the
 * attribute map, when the element lacks that value. The interrupt flag is tested after each
 * subtree, so a long search can be cancelled.
 */
package obvanix.analyzerbase.filtering

import obvanix.analyzerbase.data.Element
import obvanix.analyzerbase.data.SearchResult

object ElementFinder {

  // tmElem is the matching element of a parallel tree whose type and attributes are used when present
  @Throws(InterruptedException::class)
  fun getElementsByAttribute(e: Element, attributeName:String, allowedValue:String,
                             checker:((String) -> Boolean), elements: MutableSet<Element>, sr: SearchResult, tmElem: Element?) {
    if ("type" == attributeName) {
      // Element type
      val t = if (tmElem != null) tmElem.type else e.type
      e.checkAttr(attributeName, allowedValue, checker, elements, sr, t)
    } else if (e.elemAttrs != null) {
      val v : String? = e.elemAttrs!![attributeName]
      if (v != null)
        e.checkAttr(attributeName, allowedValue, checker, elements, sr, v)
      else if (tmElem != null)
        e.checkAttrFromMap(attributeName, allowedValue, checker, elements, sr, tmElem.elemAttrs)
    } else if (tmElem != null) {
      e.checkAttrFromMap(attributeName, allowedValue, checker, elements, sr, tmElem.elemAttrs)
    }
    if (e.childNodes != null) {
      val list = e.fetchChildNodesList()!!
      for (c in list) {
        var tmChild:Element? = null
        if (tmElem != null)
          // A null tmChild means the child's subtree is searched on its own values only.
          tmChild = tmElem.fetchChildByName(c.name)
        getElementsByAttribute(c, attributeName, allowedValue, checker, elements, sr, tmChild)
      }
    }
    // Thread.interrupted() also clears the flag.
    if (Thread.interrupted()) throw InterruptedException("Interrupted")
  }

}
