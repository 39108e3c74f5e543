/*
 * Holds two groups of file extensions and name postfixes. The first group starts with C/C++ source
 * extensions, and the second with header extensions and the "_p.h" postfix. postfixes1 starts
 * empty, and all sets stay mutable.
 */
package obvanix.analyzerbase.data

import java.util.HashSet

class MergeInformation {
    var extensions1: MutableSet<String> = HashSet()
    var postfixes1: MutableSet<String> = HashSet()
    var extensions2: MutableSet<String> = HashSet()
    var postfixes2: MutableSet<String> = HashSet()


    init {
        extensions1.add("cpp")
        extensions1.add("c")
        extensions1.add("cc")
        extensions1.add("cxx")
        extensions2.add("h")
        extensions2.add("hh")
        extensions2.add("hpp")
        postfixes2.add("_p.h")
    }
}
