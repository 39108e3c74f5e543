/*
 * Builds a catalogue of analysis model files from the server's model listing and from a local
 * download directory, and answers lookups over that catalogue. fetchBuildData drives the main
 * path. First, fetchProjectList parses the /api/models response into projects, targets and
 * analyses. Next, updateRemoteProjectsToModelpaths flattens those into the models list and the
 * modelsAndStamps map. Finally, fetchLocalModels merges in files found on disk and drops unzipped
 * copies whose zip is also listed. The companion object holds the repository base URL and the URLs
 * derived from it, shared by every instance. The lookup methods read only models and projectList,
 * so they reflect whatever the last fetch left there.
 */
package obvanix.analyzerbase.repository

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.text.DecimalFormat
import java.util.StringTokenizer
import java.util.regex.Matcher
import java.util.regex.Pattern
import obvanix.analyzerbase.connectivity.AppCredentials
import obvanix.analyzerbase.connectivity.ConnectionInfo
import obvanix.analyzerbase.data.ObvanixEngineError
import obvanix.analyzerbase.data.Triple
import obvanix.analyzerbase.util.ConsoleProgressInterface
import obvanix.analyzerbase.util.DateUtil
import obvanix.analyzerbase.util.FileHandling
import obvanix.analyzerbase.util.InvalidParameterException
import obvanix.analyzerbase.util.ModelPathUtil
import obvanix.analyzerbase.util.ProgressInterface
import obvanix.analyzerbase.util.RestAPIError
import obvanix.analyzerbase.util.RestAPIForbidden
import obvanix.analyzerbase.util.RestAPIUnauthenticated
import obvanix.analyzerbase.util.RestAPIUnsupported
import obvanix.analyzerbase.util.WebUtil

class ModelRepository {
    companion object {
        /**
         * Base for model paths; contains() strips it from incoming paths. It is rebuilt by
         * updateSites each time repositoryDomain is assigned.
         */
        var MODELSITE : String? = null
        internal var AUTH_TOKEN_URL : String? = null

        @JvmStatic
        var repositoryDomain = ""
            @Throws(InvalidParameterException::class)
            set(domain_) {
                val defaultRepositoryDomain = ModelRepositoryUtils.defaultRepositoryDomain()
                var domain: String = domain_

                // A value already starting with "http" is never substituted, even when the default
                // ends with it.
                if( defaultRepositoryDomain.endsWith("/"+domain) &&
                        !domain.startsWith("http")) {
                    domain = defaultRepositoryDomain
                    field = domain
                }

                // Any other prefix throws before updateSites runs, so MODELSITE, AUTH_TOKEN_URL
                // and AppCredentials.domain keep their previous values.
                if(domain.startsWith("http://")){
                    field = domain
                } else if(domain.startsWith("https://")){
                    field = domain
                } else {
                    throw InvalidParameterException("Repository value does not contain valid protocol prefix such as http://", domain)
                }

                updateSites()
            }

        init {
            repositoryDomain = ModelRepositoryUtils.defaultRepositoryDomain()
            updateSites()
        }

        /**
         * Derives both service URLs by appending fixed paths to the domain. It also hands the
         * domain to AppCredentials, whose value retrieveAndParseProjectsAndModelsData uses to
         * build the /api/models request.
         */
        private fun updateSites() {
            MODELSITE = repositoryDomain + "/models/"
            AUTH_TOKEN_URL = repositoryDomain + "/api/auth/token"
            AppCredentials.domain = repositoryDomain
        }
    }


    /**
     * Flat list of model file paths: server paths of the form
     * "/api/projects/<id>/analysis-file/..." plus "/"-prefixed local paths. It is cleared and
     * rebuilt by the fetch methods, and fetchLocalModels may replace it with the list it was
     * given.
     */
    var models: MutableList<String> = ArrayList()

    /**
     * Set by updateRemoteProjectsToModelpaths to whether projectList is empty. fetchLocalModels
     * records disk timestamps only while this is true. The constructor reads it before anything
     * sets it, so ConnectionInfo.online starts out true.
     */
    var offline : Boolean = false
    fun getDomain():String {
        return repositoryDomain
    }


    /**
     * Maps a model path to an epoch value. Server files get their analysis commit time from
     * DateUtil, while local files get their last-modified time in milliseconds. Insertion order is
     * kept.
     */
    protected var modelsAndStamps: MutableMap<String, Long> = LinkedHashMap()

    @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class, RestAPIUnsupported::class)
    fun fetchBuildData(downloadDir: String, cpi: ProgressInterface, versionString: String, doNotUseSystemProxySettings: Boolean): List<String> {

        println("fetch model information,  local path: " + downloadDir)

        fetchProjectList(cpi, versionString, doNotUseSystemProxySettings)

        updateRemoteProjectsToModelpaths()
        return fetchLocalModels(models, downloadDir)
    }

    /**
     * Strips at most one quote from each end. "\"abc\"" becomes "abc", and a lone "\"" becomes an
     * empty string because the trailing check then sees nothing.
     */
    private fun removeQuotes(input: String): String {
        var s = input
        if(s.startsWith("\"")) {
            s = s.substring(1)
        }
        if(s.endsWith("\"")) {
            s = s.substring(0, s.length - 1)
        }
        return s
    }

    @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class, RestAPIUnsupported::class)
    fun fetchProjectList(pi: ProgressInterface, versionString: String, doNotUseSystemProxySettings: Boolean) {
        pi.progressPhase(1)
        pi.setText("Fetching project information..")

        // t1 is taken after the HTTP response has arrived, so the printed duration measures only
        // the line parsing.
        val (t1, pMap) = retrieveAndParseProjectsAndModelsData(versionString, doNotUseSystemProxySettings)
        val t2 = System.currentTimeMillis()
        val dur = t2 - t1
        println("Tokenizer duration: " + dur)

        // The list is refilled in place from HashMap values, so project order is not specified.
        projectList.clear()
        for (p in pMap.values) {
            projectList.add(p)
        }
        pi.progressPhase(100)
    }

    /**
     * Clears models and modelsAndStamps before the request, so a failed or rejected request leaves
     * both empty. It returns the parse start time together with the projects keyed by project id.
     */
    private fun retrieveAndParseProjectsAndModelsData(versionString: String, doNotUseSystemProxySettings: Boolean): Pair<Long, HashMap<String, ObvanixProject>> {
        models.clear()
        modelsAndStamps.clear()
        var du = DateUtil()
        val s = WebUtil.sendGetRequest(
                AppCredentials.domain!! + "/api/models", AppCredentials.authToken, versionString, doNotUseSystemProxySettings)
        // Only a response whose text, after removing one leading and one trailing space, starts
        // with "{" is parsed; anything else raises RestAPIUnsupported.
        if (!s!!.removePrefix(" ").removeSuffix(" ").startsWith("{")) {
            throw RestAPIUnsupported("api/models Not supported")
        }

        val t1 = System.currentTimeMillis()

        // The response is read one entry per line. A line lacking either '[' or ']' is skipped
        // without a message.
        val st = StringTokenizer(s, "\n")

        val projects: HashMap<String, ObvanixProject> = HashMap()
        val targetsMap: HashMap<String, ObvanixAnalysisTarget> = HashMap()
        val analysisMaps: HashMap<String, ObvanixAnalysis> = HashMap()

        while (st.hasMoreTokens()) {
            val modelLine = st.nextToken()

            // Each entry is a bracketed, comma separated list:
            // project name, project id, file path, updated timestamp and an optional model size

            val startPos = modelLine.indexOf('[', 0)
            val endPos = modelLine.indexOf(']', 0)
            // Reset for every line, so a missing size field never carries over from the previous
            // entry.
            var modelSize:Long? = null
            if (startPos != -1 && endPos != -1) {
                // Only the text between the first '[' and the first ']' is used. StringTokenizer
                // drops empty fields, so an empty field shifts the ones after it, and at least
                // four non-empty fields are required.
                val itemsStr = modelLine.substring(startPos + 1, endPos)

                val st2 = StringTokenizer(itemsStr, ",")
                val projectName = removeQuotes(st2.nextToken().removePrefix(" ").removeSuffix(" "))
                val projectId = removeQuotes(st2.nextToken().removePrefix(" ").removeSuffix(" "))
                val filePath = removeQuotes(st2.nextToken().removePrefix(" ").removeSuffix(" "))
                // filePath must hold at least two slashes: target, commit timestamp, then the
                // file. For example, "master/TS/model.zip" gives target "master" and
                // commitTimestamp "TS".
                val pos = filePath.indexOf("/", 0)
                if(pos == -1) {
                    System.err.println("Unexpected content on entry "+modelLine)
                    continue
                }
                val pos2 = filePath.indexOf("/",pos+1)
                val target = filePath.substring(0, pos)
                val commitTimestamp = filePath.substring(pos + 1, pos2)
                // The updated timestamp and the optional size both become null when they are not
                // numeric.
                val modelFileUpdatedTimestamp = st2.nextToken().removePrefix(" ").removeSuffix(" ").toLongOrNull()

                if(st2.hasMoreTokens()){
                    modelSize = st2.nextToken().removePrefix(" ").removeSuffix(" ").toLongOrNull()
                }

                // Composite keys keep equal target names in different projects apart. For project
                // "P1", target "master" and commit "TS", the keys are "P1---master" and
                // "P1---master--TS".
                val pt = projectId + "---" + target
                val pta = pt + "--" + commitTimestamp


                var t: ObvanixAnalysisTarget? = null
                var p: ObvanixProject?

                if (projects.containsKey(projectId)) {
                    p = projects[projectId]
                } else {
                    p = ObvanixProject(projectName, projectId, ArrayList())
                    projects[projectId] = p
                }

                if (targetsMap.containsKey(pt)) {
                    t = targetsMap[pt]
                } else {
                    // A target is attached to its project only when it is first created, so a
                    // project never lists the same target twice.
                    t = ObvanixAnalysisTarget(target, ArrayList())
                    targetsMap[pt] = t
                    p!!.addTarget(t)
                }

                // Points at the commit folder rather than at a single file.
                val analysesUrl2 = "/api/projects/" + projectId + "/analysis-file/" + target + "/" + commitTimestamp

                var a: ObvanixAnalysis
                if (analysisMaps.containsKey(pta)) {
                    a = analysisMaps[pta]!!
                } else {
                    // Built from the first line seen for this commit. Later lines for the same
                    // commit only add file URLs and may replace the model file URL and size.
                    a = ObvanixAnalysis(analysesUrl2, commitTimestamp, "TODOCATEGORY", modelSize, modelFileUpdatedTimestamp)
                    analysisMaps[pta] = a
                    t!!.addAnalysis(a)
                }

                // Path of the file

                val analysisFileUrl = "/api/projects/" + projectId + "/analysis-file/" + filePath

                a.fileUrlList.add(analysisFileUrl)
                // Prefer the current model file location, fall back to the legacy one

                if (analysisFileUrl.contains(ModelRepositoryConstants.MODEL_FILE_LOCATION.replace(".zip",""))) {
                    a.setModelFileUrl(analysisFileUrl)
                    a.modelSize = modelSize
                }
                else if (!a.hasModelFile() && analysisFileUrl.contains(ModelRepositoryConstants.MODEL_FILE_LOCATION_LEGACY.replace(".zip", ""))) {
                    a.setModelFileUrl(analysisFileUrl)
                    a.modelSize = modelSize
                }

                // The same path listed twice is added twice here; modelsAndStamps keeps the last
                // stamp. The stamp comes from the commit timestamp, not from the file's updated
                // time.
                models.add(analysisFileUrl)
                modelsAndStamps[analysisFileUrl] = du.getCommitEpoch(commitTimestamp)
            }
        }

        return Pair(t1, projects)
    }

    /**
     * Works out the commit directory from the form of activeModelPath. For the current model
     * location, or any unrecognised path, it returns an empty set. For legacy paths, zipped or
     * unzipped, it strips the file name. It then collects the listed "attr_" files under that
     * directory, filters them by extension, and keeps one path per file name.
     */
    fun resolveSuitableAttributes(models: Collection<String>, activeModelPath: String): HashSet<String> {
        val attributes = HashSet<String>()
        var modelTimestampDir: String? = null

        if (activeModelPath.endsWith(ModelRepositoryConstants.MODEL_FILE_LOCATION) || activeModelPath.endsWith(ModelRepositoryConstants.MODEL_FILE_LOCATION.replace(".zip",""))) {
            // Current model location
            return HashSet()
        } else if (activeModelPath.endsWith(ModelRepositoryConstants.MODEL_FILE_LOCATION_LEGACY)) {
            // Legacy model zip
            modelTimestampDir = activeModelPath.replace("/" + ModelRepositoryConstants.MODEL_FILE_LOCATION_LEGACY, "")
        } else if (activeModelPath.endsWith(ModelRepositoryConstants.MODEL_FILE_LOCATION_LEGACY.replace(".zip", ""))) {
            // Unzipped legacy model
            modelTimestampDir = activeModelPath.replace("/" + ModelRepositoryConstants.MODEL_FILE_LOCATION_LEGACY.replace(".zip", ""), "")
        } else {
            // Invalid analysis
            return HashSet()
        }

        for (f in models) {
            if (f.startsWith(modelTimestampDir) && f.contains("attr_")) {

                addBasedOnFileExt(f, attributes)
            }
        }

        // Collapses entries that share a last path segment, so each attribute name appears once in
        // the result.
        val lastParts = resolveMultipleAttributeFilesWithSameName(attributes)

        attributes.clear()
        attributes.addAll(lastParts.values)

        return attributes
    }


    /**
     * Unless the requested file mentions ".delta", delta files are excluded by passing ".delta" as
     * the blacklist; otherwise an empty blacklist is passed.
     */
    fun resolveModelPathFor(dataFile: String): String? {
        println("resolveModelPathFor: "+dataFile)
        var blacklist = ""

        if (!dataFile.contains(".delta")) {
            blacklist = ".delta"
        }

        return ModelPathUtil.getLatestDataFile(models, dataFile, blacklist)

    }

    /**
     * Paths with none of .xml, .txt, a trailing slash or .delta are always added. Among the rest,
     * XML paths containing "attr_" are added. The second branch can only accept slash-free names
     * containing both ".xml" and "descriptions". Example: "/a/attr_x.xml" is added,
     * "/a/attr_x.txt" is rejected and "/a/attr_x.csv" is added.
     */
    private fun addBasedOnFileExt(f: String, attributes: HashSet<String>) {
        if (f.contains(".xml") || f.contains(".txt") || f.endsWith("/") || f.endsWith(".delta")) {

            if (f.contains(".xml") && f.contains("attr_")) {
                attributes.add(f)
            } else if (!f.contains("/") && !f.contains(".txt") && !f.endsWith("/") && (!f.contains(".xml") || f.contains("descriptions")) && !f.endsWith(".delta")) {
                attributes.add(f)
            }
        } else {
            attributes.add(f)

        }
    }

    /**
     * Keys each path by its last non-empty segment and keeps the longer path on a clash. For
     * example, "/p/a/attr_x.xml" and "/p/a/b/attr_x.xml" both key to "attr_x.xml" and the second
     * is kept. On equal lengths the first one iterated stays, which depends on HashSet order.
     * Paths without a slash are keyed by themselves and overwrite any entry.
     */
    private fun resolveMultipleAttributeFilesWithSameName(attributes: HashSet<String>): HashMap<String, String> {
        val lastParts = HashMap<String, String>()

        for (n in attributes) {
            var lastPart = n
            if( n.contains("/") ) {
                // Trailing empty segments are dropped, so "a/dir/" is keyed as "dir".
                val l2:String = n.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()[n.split("/").dropLastWhile { it.isEmpty() }.toTypedArray().size-1]
                lastPart = l2
                if( !lastParts.containsKey(l2)) {
                    lastParts[l2]=n
                }
                else {
                    val o = lastParts[l2]

                    // Select longer
                    if(o!!.length < n.length ) {
                        lastParts[l2] = n
                    }
                }
            }
            else {
                lastParts[lastPart] = n
            }
        }
        return lastParts
    }



    /**
     * Filled by fetchProjectList or fetchProjectListAndFileUrlList and read by every project-based
     * lookup.
     */
    var projectList: MutableList<ObvanixProject> = ArrayList()


    constructor() {

        // offline is still false here, so a new repository always marks the connection as online.
        ConnectionInfo.online = !offline
    }

    fun resolveSuitableAttributes(activeModelPath: String): HashSet<String> {

        return resolveSuitableAttributes(models, activeModelPath)
    }

    @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class, ObvanixEngineError::class)
    fun fetchAnalysisFilesForProject(p: String, versionString: String, doNotUseSystemProxySettings: Boolean) {
        var du = DateUtil()
        for (sq in projectList) {
            if (sq.equalsUid(p)) {

                println(" " + sq.projectId)
                for (th in sq.obvanixAnalysisTargetList) {
                    println("  " + th.name)
                    for (an in th.obvanixAnalysisList) {
                        println("   " + an.commitTimeAsFull)
                        if (an.fileUrlList.size == 0) {
                            println("    fetching files")

                            val urls = an.fetchAndSetFileUrlList(AppCredentials.authToken!!, versionString, doNotUseSystemProxySettings)
                            for(fileUrl in urls) {
                                if( !models.contains(fileUrl)) {
                                    println("     add new file " + fileUrl)
                                    models.add(fileUrl)
                                }
                                modelsAndStamps[fileUrl] = du.getCommitEpoch(an.commitTimeAsFull)
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Finds the nearest lexically earlier ".xml.zip" path under the same project and target. For
     * example, given ".../analysis-file/t/B/m.xml.zip" with ".../t/A/m.xml.zip" also listed, the A
     * path is returned. The result is null when modelpath does not match the pattern, is not in
     * models, sorts first, or has no such predecessor.
     */
    fun resolvePreviousRelease(modelpath: String): String? {


        // The second group stops at the first '/', so the match ends after the target segment; the
        // appended slash turns it into a directory prefix.
        val pattern = "^/api/projects/([a-z0-9\\-]+)/analysis-file/([a-z0-9\\-.+_]+)"
        val m : Matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(modelpath)


        var targetPath : String? = null
        if (m.find()) {
            targetPath = m.group() + "/"
        }


        // Sorting a copy leaves the order of models unchanged.
        val copyModels = ArrayList(models)

        copyModels.sort()

        if( targetPath != null && copyModels.contains(modelpath)) {
            val index = copyModels.indexOf(modelpath)
            if( index > 0) {
                for( j in index-1 downTo 0  ) {
                    val earlier = copyModels[j]
                    println("C")
                    println("   "+ earlier)
                    println("   "+ targetPath)
                    if( earlier.endsWith(".xml.zip") && earlier.startsWith(targetPath)) {
                        return earlier
                    }
                }
            }
        }
        return null

    }

    /**
     * Walks the download directory and turns each file into a "/"-prefixed path with forward
     * slashes, relative to that directory. Those paths are merged into modelPaths, and unzipped
     * entries that also have a listed ".zip" are then dropped. Finally, the merged list becomes
     * models.
     */
    private fun fetchLocalModels(modelPaths: MutableList<String>, downloadDirectory: String): MutableList<String> {

        var localDur = System.currentTimeMillis()
        println("ModelRepository::fetchLocalModels" + localDur)

        val out: MutableList<Path> = ArrayList()

        val downloadDir = File(downloadDirectory)
        println("Reading disk cache..")
        FileHandling.recurseFiles(downloadDir, out)
        println("Disk cache read! " + System.currentTimeMillis())

        val l: MutableList<String> = ArrayList()

        val modelTimestampForLocalModels = LinkedHashMap<String, Long>()

        var warnAboutFiles = false

        for (p in out) {
            if (p.fileName.toString() == ".DS_Store") {
                // Ignore OSX preferences files
                continue
            }

            var modelPath = p.toAbsolutePath().toString().replace(downloadDir.absolutePath, "")

            if (modelPath.startsWith("\\") || modelPath.startsWith("/")) {
                modelPath = modelPath.substring(1)
            }

            modelPath = modelPath.replace("\\", "/")

            val os = modelPath.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
            // A single segment means the file sits directly in the download root; such files are
            // skipped and only trigger the warning below.
            if (os.size == 1) {
                warnAboutFiles = true
                continue
            }
            modelPath = "/" + modelPath
            l.add(modelPath)

            // Do not overwrite local model files
            if (offline && !modelPaths.contains(modelPath) && (!modelPath.endsWith(".xml") || !modelPaths.contains(modelPath + ".zip") || modelTimestampForLocalModels.containsKey(modelPath + ".zip"))) {
                try {
                    modelTimestampForLocalModels[modelPath] = Files.getLastModifiedTime(p).toMillis()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        modelsAndStamps.putAll(modelTimestampForLocalModels)

        if (warnAboutFiles) {
            System.err.println(
                        "Warning: detected download path: " + downloadDirectory + " contains some files.\n"
                                + "Those files may be overwritten if they happen to have identical file names with the content downloaded from the server."
            )

        }

        // Measured before merging, so it reflects only the entries already present on entry.
        val hasRemoteModels = modelPaths.size > 0

        for (n in l) {

            // With remote models present, only unlisted paths under "/local/" are added; other
            // local files stay out of the list.
            if (!modelPaths.contains(n) && hasRemoteModels) {
                if (n.startsWith("/local/")) { // add if it is only a local file
                    modelPaths.add(n)
                }
            }
            // Add when there are no remote models; a path already listed is not added again
            else if (!modelPaths.contains(n)) {
                modelPaths.add(n)
            }
        }

        val remove = HashSet<String>()
        val withoutZips = HashSet<String>()
        var t2 = System.currentTimeMillis()

        // Example: if the list holds "/p/m.xml" and "/p/m.xml.zip", then "/p/m.xml" is removed,
        // while a lone "/p/n.xml" stays.
        for (b in modelPaths) {
            if (!b.endsWith(".zip")) {
                withoutZips.add(b)
            }
        }
        // A set makes each pair lookup constant time instead of a scan of the list.
        val buildDataSet = LinkedHashSet<String>()

        buildDataSet.addAll(modelPaths)

        for (b in withoutZips) {

            if (buildDataSet.contains(b) && buildDataSet.contains(b + ".zip")) {
                remove.add(b)
            }
        }
        var t3 = System.currentTimeMillis()
        val dur = t3 - t2
        println("duration t3-t2 = " + dur)

        println("Files: " + modelPaths.size + " Unzipped that will be discarded: " + remove.size)

        // Drop unzipped files that also exist as zips.
        modelPaths.removeAll(remove)

        // When called from fetchBuildData, modelPaths is already this.models, so the same list
        // object stays in place.
        this.models = modelPaths

        localDur = System.currentTimeMillis() - localDur
        println("Local model check took " + localDur + " ms.")
        return modelPaths
    }

    /**
     * Rebuilds models and modelsAndStamps from projectList alone, so entries added by parsing or
     * by fetchLocalModels are discarded. Each file URL appears once, stamped with its analysis
     * commit epoch. The live models list is returned.
     */
    fun updateRemoteProjectsToModelpaths(): List<String> {

        this.models.clear()
        this.modelsAndStamps.clear()

        val du = DateUtil()

        for (pr in projectList) {
            for (t in pr!!.obvanixAnalysisTargetList) {
                for (a in t.obvanixAnalysisList) {

                    for (fz in a.fileUrlList) {
                        if (!this.models.contains(fz)) {
                            this.models.add(fz)
                        }
                        this.modelsAndStamps[fz] = du.getCommitEpoch(a.commitTimeAsFull)
                    }
                }
            }
        }

        // An empty project list switches the repository to offline and marks the connection
        // offline.
        this.offline = projectList.isEmpty()
        ConnectionInfo.online = !this.offline
        return this.models
    }

    /**
     * Admits f only when the active model path lies under the directory s.
     */
    private fun addAttr(activeModelPath: String, attributes: HashSet<String>, f: String, s: String) {
        if (activeModelPath.startsWith(s)) {
            addBasedOnFileExt(f, attributes)
        }
    }

    /**
     * Looks for files whose parent directory ends in "/optional/" and treats the part before it as
     * a commit directory. For example, with
     * "/api/projects/p/analysis-file/t/TS/optional/attr_a.xml", s becomes
     * "/api/projects/p/analysis-file/t/TS". An active path beginning with that directory lets the
     * file through the extension filter.
     */
    fun resolveSuitableOptionalAttributes(models: Collection<String>, activeModelPath: String): HashSet<String> {
        val attributes = HashSet<String>()


        for (f in models) {
            val splitted = f.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
            var s = ""
            // Rebuilds the parent directory from every segment but the last; the empty first
            // segment of an absolute path restores the leading "/".
            for (i in 0 until splitted.size - 1) {
                s += splitted[i] + "/"
            }

            if (s.endsWith("/optional/")) {
                s = s.replace("/optional/", "")

                addAttr(activeModelPath, attributes, f, s)
            }
        }

        val lastParts = resolveMultipleAttributeFilesWithSameName(attributes)

        attributes.clear()
        attributes.addAll(lastParts.values)

        return attributes
    }

    fun getSuitableOptionalAttributes(activeModelPath: String): HashSet<String> {
        return resolveSuitableOptionalAttributes(models, activeModelPath)
    }

    fun contains(selectedGlobalPath_: String): Boolean {
        var selectedGlobalPath = selectedGlobalPath_
        // MODELSITE is set during companion initialization, so it is non-null here. A full URL and
        // its bare path therefore test the same way.
        if (selectedGlobalPath.startsWith(MODELSITE!!)) {
            selectedGlobalPath = selectedGlobalPath.substring(MODELSITE!!.length)
        }
        return models.contains(selectedGlobalPath)
    }

    /**
     * Returns null for a path that was never stamped.
     */
    fun getTimestamp(model: String): Long? {
        return modelsAndStamps[model]
    }

    /**
     * Returns the path itself with no candidates when it names a known analysis. Otherwise it
     * returns null with candidate model paths. Splitting "/api/projects/ID/analysis-file/T/TS"
     * gives the project id at index 3, the target at 5 and the commit at 6. A project-only path
     * selects the latest model through pickModel(p).
     */
    fun seekModelFile(dataFile: String):Pair<String?, List<String>>  {
        var candidates = ArrayList<String>()

        if (dataFile.startsWith("/api/projects/")) {

            val splitted = ArrayList( dataFile.split("/").dropLastWhile { it.isEmpty() }.toList())
            var projectUid = splitted[3]
            for( p in projectList ) {
                if( p.equalsUid(projectUid)) {
                    // At size 6 there is a target but no timestamp, which matches no analysis.
                    if( splitted.size >= 6 ) {
                        for( target in p.obvanixAnalysisTargetList) {
                            if( target.nameEquals(splitted[5])) {
                                if( pickModel( candidates, splitted.getOrElse(6) { "" }, target) ) {
                                    // select exact match
                                    return Pair(dataFile, ArrayList())
                                }
                                else {
                                    return Pair(null, candidates)
                                }
                            }
                        }
                    }
                    else {
                        // Select latest
                        val analysisCandidates = pickModel(p)
                        if( analysisCandidates != null) {
                            return analysisCandidates
                        }
                    }
                }
            }

            // Reached when no project matched, the target was not found, or no latest model was
            // picked. It scans models for an exact match first, otherwise for model files under
            // the given prefix.
            if( candidates.isEmpty()) {
                // Fall back to matching model paths
                for( m in models ) {
                    if( m == dataFile) {
                        return Pair(dataFile, ArrayList())
                    }
                    else if( m.startsWith(dataFile) && m.endsWith(ModelRepositoryConstants.MODEL_FILE_LOCATION)) {
                        candidates.add(m)
                    }
                    else if( m.startsWith(dataFile) && m.endsWith(ModelRepositoryConstants.MODEL_FILE_LOCATION_LEGACY)) {
                        candidates.add(m)
                    }
                }
            }
        }

        return Pair(null, candidates)
    }

    /**
     * Returns true if any analysis in the target has exactly this commit time. Otherwise it fills
     * candidates with one model URL per analysis of the target.
     */
    private fun pickModel(candidates: ArrayList<String>, timestamp: String, target: ObvanixAnalysisTarget): Boolean {
        for( an in target.obvanixAnalysisList) {
            if( an.commitTimeAsFull == timestamp ) {
                return true
            }

        }
        for( an in target.obvanixAnalysisList) {
            candidates.add(ObvanixAnalysis.getCandidateModelfileUrl(an.url))
        }

        return false
    }

    /**
     * A project with one target yields that target's latest analysis. Otherwise the first target
     * named exactly "master" is used. The result is null when neither applies or the chosen target
     * has no analyses.
     */
    private fun pickModel(p: ObvanixProject): Pair<String, List<String>>? {

        if( p.obvanixAnalysisTargetList.size == 1) {
            // Select latest
            val analysisCandidates = pickLatestModel(p.obvanixAnalysisTargetList[0])
            if( analysisCandidates != null) {
                return analysisCandidates
            }
        }

        // Select latest master
        for( target in p.obvanixAnalysisTargetList) {
            if( target.name == "master") {
                val analysisCandidates = pickLatestModel(target)
                if( analysisCandidates != null) {
                    return analysisCandidates
                }
            }
        }

        return null
    }

    /**
     * Sorts a copy with AnalysisEpochNewestFirstComparator and returns the first entry's url with
     * an empty candidate list. An empty target gives null.
     */
    private fun pickLatestModel(target: ObvanixAnalysisTarget): Pair<String, List<String>>? {
       val analysisCandidates = ArrayList<ObvanixAnalysis>()
        for( an in target.obvanixAnalysisList) {
            analysisCandidates.add(an)
        }

        val du = DateUtil()

        analysisCandidates.sortWith(AnalysisEpochNewestFirstComparator(du))

        if( analysisCandidates.size > 0) {
            return Pair(analysisCandidates.get(0).url, ArrayList<String>())
        }

        return null
    }

    @Throws(ObvanixEngineError::class)
    fun updateToAnalysisList(obvanixAnalysis: ObvanixAnalysis, projectId: String, target: String, commitTimeStr: String) {
        val du = DateUtil()
        for( p in projectList) {
            if( p.equalsUid(projectId)) {
                for( t in p.obvanixAnalysisTargetList) {
                    if( t.nameEquals(target)) {

                        var existsAlready = false
                        var existing : ObvanixAnalysis? = null
                        for( a in t.obvanixAnalysisList) {
                            val c : String = du.getCommitTimeStr(a.commitTimeAsFull)
                            if(c.equals(commitTimeStr)) {
                                existsAlready = true

                                existing = a
                            }
                        }

                        if( !existsAlready) {
                            t.obvanixAnalysisList.add(obvanixAnalysis)
                        }
                        else {
                            t.obvanixAnalysisList.remove(existing)
                            t.obvanixAnalysisList.add(obvanixAnalysis)

                        }

                        return
                    }
                }

                throw ObvanixEngineError("Error: Could not find analysis target "+target)
            }
        }

        throw ObvanixEngineError("Error: Could not find the project.")
    }


    @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class, ObvanixEngineError::class)
    fun fetchProjectListAndFileUrlList(pi: ConsoleProgressInterface, versionString: String, doNotUseSystemProxySettings: Boolean) {
        pi.progressPhase(1)
        pi.setText("Fetching project information..")
        projectList = ObvanixProject.fetchObvanixProjectList(AppCredentials.authToken!!, pi, versionString, doNotUseSystemProxySettings)
        pi.progressPhase(100)
    }


    /**
     * Uses the same segment positions as seekModelFile: index 5 holds the target and index 6 the
     * timestamp. Any part not found stays "Unknown". If several projects match the id, the last
     * one supplies the name.
     */
    fun resolveProjectTargetTimestamp(fullModelPath: String): Triple<String, String, String> {
        val projectId = ModelRepositoryUtils.extractProjectIdFromModelPath(fullModelPath)

        var name = "Unknown"
        var target = "Unknown"
        var timestamp = "Unknown"

        for(p in projectList ) {
            if( p.equalsUid(projectId)) {
                name=p.name
            }
        }

        if( fullModelPath.split("/").dropLastWhile { it.isEmpty() }.size >= 6 ) {
            target = fullModelPath.split("/").dropLastWhile { it.isEmpty() }[5]

        }

        if( fullModelPath.split("/").dropLastWhile { it.isEmpty() }.size >= 7 ) {
            timestamp = fullModelPath.split("/").dropLastWhile { it.isEmpty() }[6]
        }
        return Triple(name, target, timestamp)
    }

    /**
     * Produces one row per analysis: project name, target label, commit time, size text, and the
     * analysis object itself. Projects are sorted by name ignoring case, then targets and then
     * analyses with their comparators. Sorted copies are used, so projectList and the analysis
     * lists are left unchanged.
     */
    fun populateModelsListSorted(): List<List<Any>> {

            val modelsList = ArrayList<List<Any>>()

            if( this.projectList.size > 0 ) {
                val projectsListSorted = ArrayList<ObvanixProject>(this.projectList)

                projectsListSorted.sortWith(ProjectNameIgnoreCaseComparator)

                for (proj in projectsListSorted!!) {

                    val targets = proj!!.populatePrioritizedObvanixAnalysisTargetList()

                    targets.sortWith(TargetNewestAnalysisFirstComparator)


                    for (target in targets) {


                        val sortedAnalyses = ArrayList(target.obvanixAnalysisList)

                        sortedAnalyses.sortWith(AnalysisCommitTimeNewestFirstComparator)

                        for (an in sortedAnalyses) {

                            val modelsRow = ArrayList<Any>()
                            modelsRow.add(proj.name)

                            // A target name containing the identifier is shown as its first two
                            // parts joined by " - ".
                            if (target!!.name.contains(ModelRepositoryConstants.MODELPATH_TARGET_IDENTIFIER)) {
                                val branchAndTarget = target.name.split(ModelRepositoryConstants.MODELPATH_TARGET_IDENTIFIER).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (branchAndTarget.size > 1) {
                                    modelsRow.add(branchAndTarget[0] + " - " + branchAndTarget[1])
                                }
                            } else {
                                modelsRow.add(target.name)
                            }

                            modelsRow.add(an!!.commitTimeAsFull)

                            // A missing or negative size gives an empty column, so the formatter
                            // only ever receives sizes of zero or more.
                            if(an!!.modelSize != null && an.modelSize!! >= 0) {
                                modelsRow.add(formatBytesIntoHumanReadableText(an!!.modelSize!!))
                            } else {
                                modelsRow.add("")
                            }

                            modelsRow.add(an)

                            modelsList.add(modelsRow)

                        }
                    }
                }
            }

            return modelsList
    }

    private fun formatBytesIntoHumanReadableText(bytes: Long): String {
        // Logarithm of zero has no unit index
        if (bytes == 0L) {
            return "0 Bytes"
        }
        val k = 1024
        val sizes : List<String> = listOf("Bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")
        // The unit index is the floor of the base-1024 logarithm. For 1536 it is 1, and 1536/1024
        // prints as "1.5 KB". For 1023 it is 0, giving "1023 Bytes".
        val i= Math.floor(Math.log(bytes.toDouble()) / Math.log(k.toDouble()))
        // At most two fraction digits are printed, and the decimal separator follows the default
        // locale.
        val sizeFormatted = DecimalFormat("#.##").format(bytes / Math.pow(k.toDouble(), i))
        return sizeFormatted + " " + sizes[i.toInt()]
    }
}
