/*
 * Resolves which model or data file to use, either from a list of relative path strings or by
 * walking a data directory. The list overload keeps paths matching a global path that have model
 * extensions, drops attribute, description and optional entries, falls back to .csv files, and
 * returns the greatest path in string order. The directory overload matches a baseline as a path
 * suffix or as a folder name, and hands folder searches to getLatestModelUnder. extractSnapshotOf
 * reads one fixed segment of a slash-separated path.
 */
package obvanix.analyzerbase.util

import java.io.File
import java.nio.file.Path

object ModelPathUtil
{
    /**
     * models - List of string paths which we will look at to get the latest model from
     * selectedGlobalPath - The global path to look for (ie. with global path experiments/develop/all,
     *  the full path could look more like experiments/develop/all/baseline/.../incremental and have a couple more sub directories)
     * blacklist - if a path we are trying to return has this in it, it will skip it as a potential choice
     */
    fun getLatestDataFile(models: Collection<String>, selectedGlobalPath: String, blacklist: String?): String?
    {
        println("getLatestDataFile: in=" + selectedGlobalPath)
        val candidates = ArrayList<String>()
        //Could binary search here

        for (model in models)
        {
            // An exact match wins at once, before the extension, prefix and blacklist filters
            // below.
            if (model == selectedGlobalPath)
            {
                return model
            }
        }
        for (model in models)
        {
            // A model passes if it lies under the global path as a folder, starts with it when the
            // global path ends in a slash, continues it with a dot, or contains it after any
            // slash: with "exp/all", both "exp/all/base/m.xml" and "x/exp/all.xml" pass.
            if (!model.startsWith("$selectedGlobalPath/") && !(selectedGlobalPath.endsWith("/") && model.startsWith(selectedGlobalPath))
                && !model.startsWith(selectedGlobalPath + ".") &&
                model != selectedGlobalPath &&
                !model.contains("/$selectedGlobalPath"))
            {
                continue
            }

            //Only consider model files
            if (model.endsWith(".xml.zip") || model.endsWith(".xml") || model.contains(".txt") || model.endsWith(".delta"))
            {
                // The "attr_" test looks at the whole path string, so it excludes only paths that
                // begin with it.
                if (!model.startsWith("attr_") && !model.contains("wiki_descriptions") &&
                    !model.contains("/optional/"))
                {
                    // A null or empty blacklist turns off the skip.
                    if (blacklist != null && blacklist != "")
                    {
                        if (model.contains(blacklist))
                        {
                            continue // skip.
                        }
                    }
                    candidates.add(model)
                }
            }
        }
        // With no model candidates, .csv files under the same path rules become the candidates,
        // and null is returned only when there are none of those either.
        if (candidates.size == 0)
        {
            System.err.println("No matching models available for $selectedGlobalPath")
            System.err.println("Trying to use attr_file instead $selectedGlobalPath")
            // Try to use an attribute file instead of xml
            for (model in models)
            {
                if (!model.startsWith("$selectedGlobalPath/") && !(selectedGlobalPath.endsWith("/") && model.startsWith(
                        selectedGlobalPath
                    )) &&
                    !model.startsWith(selectedGlobalPath + ".") &&
                    model != selectedGlobalPath &&
                    !model.contains("/$selectedGlobalPath"))
                {
                    continue
                }

                //Only consider .csv files
                if (model.contains(".csv"))
                {
                    if (blacklist != null && blacklist != "")
                    {
                        if (model.contains(blacklist))
                        {
                            continue // skip.
                        }
                    }
                    candidates.add(model)
                }
            }
            if (candidates.size == 0)
            {
                return null
            }
            else
            {
                println("Fallbacked to attribute file.")
                System.err.println("Fallbacked to attribute file.")
            }
        }

        // When both "testing/" paths and other paths qualify, the testing ones are dropped; if
        // every candidate is a testing path, they all stay.
        if (candidates.size > 1)
        {
            var hasTesting = false
            var hasNonTesting = false
            for (c in candidates)
            {
                if (c.startsWith("testing/"))
                {
                    hasTesting = true
                }
                else
                {
                    hasNonTesting = true
                }
                if (hasNonTesting && hasTesting)
                {
                    break
                }
            }
            if (hasNonTesting && hasTesting)
            {
                candidates.removeIf { it.startsWith("testing/") }
            }
            // This is plain string order, so "m/v9.xml" sorts after "m/v10.xml" and would be
            // chosen.
            candidates.sortWith { a, b -> a.compareTo(b) }
        }

        // The last element after sorting is the greatest path; with a single candidate, that
        // candidate is returned.
        val selected = candidates[candidates.size - 1]
        println("getLatestDataFile: out=$selected")
        return selected
    }

    //Assumes the path is relative, it is used to get the correct full path.
    fun getLatestDataFile(dataFileDir: String, baseline: String): String?
    {
        val files = ArrayList<Path>()
        val extensions = ArrayList<String>()
        extensions.add(".xml.zip")
        extensions.add(".txt.zip")

        // files is then used as the list of files found under dataFileDir, in the order it was
        // filled.
        FileHandling.recurseFiles(File(dataFileDir), files)
        // A baseline with a slash is matched as a path suffix; otherwise it names a folder.
        if (baseline.contains("/"))
        {
            val candidates = ArrayList<Path>()
            //Check if this is a full path
            for (n in files)
            {
                var path = n.toAbsolutePath().toString()
                // The regex matches one backslash, turning Windows separators into slashes so that
                // the suffix and "/" checks work.
                path = path.replace("\\\\".toRegex(), "/")
                // An exact suffix match is returned at once, whatever its extension.
                if (path.endsWith(baseline))
                {
                    return path
                }
                else if (path.contains("$baseline/"))
                {
                    for (extension in extensions)
                    {
                        if (path.endsWith(extension))
                        {
                            candidates.add(n)
                            break
                        }
                    }
                }
            }
            if (candidates.size > 0)
            {
                // Candidates keep traversal order and are not sorted, so the last one found is
                // returned.
                return candidates[candidates.size - 1].toAbsolutePath().toString()
            }
        }
        else
        {
            //Baseline is a folder name, search folders
            val dirs = File(dataFileDir).walk().filter { it.isDirectory }.map { it.toPath() }
            for (n in dirs)
            {
                // The first folder with that name that holds a qualifying file wins; later folders
                // with the same name are tried only when it holds none.
                if (n.fileName.toString() == baseline)
                {
                    val latest: String? = getLatestModelUnder(n, files, extensions, "attr_")
                    if (latest != null)
                    {
                        return latest
                    }
                }
            }
        }
        return null
    }

    /**
     * Get the last file under path that has one of the extensions and not the blacklisted prefix
     */
    private fun getLatestModelUnder(path: Path, files: List<Path>, extensions: List<String>, blacklistedprefix: String): String?
    {
        val candidates = ArrayList<Path>()
        for (potential in files)
        {
            // Path.startsWith compares whole name elements, so a sibling folder that only shares a
            // name prefix does not match.
            if (potential
                    .toAbsolutePath()
                    .startsWith(path.toAbsolutePath().toString() + System.getProperty("file.separator"))
            )
            {
                for (extension in extensions)
                {
                    if (potential.fileName.toString().endsWith(extension))
                    {
                        // Only the file name is checked against the prefix, so "attr_" files are
                        // skipped in any folder.
                        if (!potential.fileName.toString().startsWith(blacklistedprefix))
                        {
                            candidates.add(potential)
                        }
                    }
                }
            }
        }
        // Returns the last qualifying file in the order of files, or null.
        return if (candidates.size == 0)
        {
            null
        }
        else candidates[candidates.size - 1].toAbsolutePath().toString()
    }

    fun extractSnapshotOf( modelpath: String):String?
    {
        // Index 6 is the seventh segment, so "a/b/c/d/e/f/g/h" gives "g". A leading slash adds an
        // empty first segment and shifts the result by one, and fewer than seven segments give
        // null.
        val splitted = modelpath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (splitted.size > 6) { return splitted[6] }
        return null
    }

}
