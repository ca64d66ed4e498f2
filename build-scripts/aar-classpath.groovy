// Unzips each resolved AAR (test scope included) to target/aar/<group>/<artifact>-<version>/ and puts
// its classes.jar and libs/*.jar on the class paths with the AAR's scope (Maven puts no AAR there).
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def root = new File(project.build.directory, 'aar')
def handler = new DefaultArtifactHandler('jar')
handler.extension = 'jar'; handler.language = 'java'; handler.addedToClasspath = true
def all = new LinkedHashSet(project.artifacts)      // execute mojo resolves scope 'test' = everything
def extra = []
all.findAll { it.type == 'aar' && it.file != null }.each { a ->
    def dir = new File(root, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.isFile() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                def n = e.name
                if (!e.directory && (n == 'classes.jar' || n == 'AndroidManifest.xml' || n == 'R.txt'
                        || n.startsWith('res/') || (n.startsWith('libs/') && n.endsWith('.jar')))) {
                    def f = new File(dir, n); f.parentFile.mkdirs()
                    f.withOutputStream { os -> os << z.getInputStream(e) }
                }
            }
        }
        stamp.text = a.file.path
    }
    def jars = [new File(dir, 'classes.jar')] + ((new File(dir, 'libs').listFiles() ?: []) as List).findAll { it.name.endsWith('.jar') }.sort()
    jars.findAll { it.isFile() }.eachWithIndex { j, i ->
        def x = new DefaultArtifact(a.groupId, a.artifactId, a.versionRange, a.scope, 'jar', i == 0 ? 'aar-classes' : "aar-lib${i}", handler)
        x.file = j; x.resolved = true; x.dependencyTrail = a.dependencyTrail
        extra << x
    }
}
all.addAll(extra)
project.resolvedArtifacts = all
new File(root, 'classpath.txt').text = extra.collect { it.file.path }.join('\n') + '\n'
log.info("aar-classpath: added ${extra.size()} jars from AARs (see target/aar/classpath.txt)")
