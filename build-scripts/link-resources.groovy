// Links src/main/res and every AAR's res with Debian's aapt (build-notes.md), in phase generate-sources:
//  - stages the sources to compile, less the pom's <compile.excludes> list, in target/compile-src;
//  - stages each AAR's res (aapt1 reads <id name="x"/> only as <item type="id" name="x"/>);
//  - pins every resource that the committed R classes name to its id (generated values/public.xml);
//  - writes target/aapt/resources.ap_ and the library R classes (target/aapt/gen), and the
//    test_config.properties through which Robolectric finds the resources and the manifest.
import groovy.xml.XmlSlurper
import java.nio.file.Files

def base = project.basedir
def target = new File(project.build.directory)
def aaptDir = new File(target, 'aapt')

// 1. Sources to compile
def excludes = (session.userProperties['compile.excludes'] ?: project.properties['compile.excludes'] ?: '').split(/[\s,]+/).findAll { it } as Set
def srcRoot = new File(base, 'src/main/java')
def compileSrc = new File(target, 'compile-src')
compileSrc.deleteDir()
srcRoot.eachFileRecurse { f ->
    if (!f.isFile()) return
    def rel = srcRoot.toPath().relativize(f.toPath()).toString()
    if (rel in excludes) return
    def link = new File(compileSrc, rel)
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath())
}
excludes.each { if (!new File(srcRoot, it).isFile()) fail("compile.excludes names a missing file: $it") }

// 2. Resources of the AARs
def resDirs = []
def packages = []
aaptDir.deleteDir()
new File(target, 'aar').eachDirRecurse { dir ->
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (!manifest.isFile()) return
    def pkg = new XmlSlurper().parse(manifest).@package.text()
    if (pkg != 'androidx.recyclerview') packages << pkg   // its R class is the committed one
    def res = new File(dir, 'res')
    if (!res.isDirectory() || !res.list()) return
    def staged = new File(aaptDir, "res/${dir.parentFile.name}/${dir.name}")
    res.eachFileRecurse { f ->
        if (!f.isFile()) return
        def out = new File(staged, res.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        if (f.parentFile.name.startsWith('values'))
            out.text = f.getText('UTF-8').replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        else out.bytes = f.bytes
    }
    resDirs << staged
}
resDirs.sort()

// 3. The app's res, with each resource that the committed R classes name pinned to its id
def committed = [:].withDefault { [:] }    // type -> R field name -> id
['eu/fenrilio/myplayer/R.java', 'androidx/recyclerview/R.java'].each { path ->
    def type = null
    new File(srcRoot, path).eachLine { line ->
        def c = line =~ /static final class (\w+)/
        if (c.find()) type = c.group(1)
        def m = line =~ /public static int (\w+) = (0x[0-9a-f]{8});/
        if (m.find() && type != 'styleable') committed[type][m.group(1)] = m.group(2)
    }
}
def appRes = new File(aaptDir, 'res/app')
def srcRes = new File(base, 'src/main/res')
if (srcRes.isDirectory()) srcRes.eachFileRecurse { f ->
    if (!f.isFile()) return
    def out = new File(appRes, srcRes.toPath().relativize(f.toPath()).toString())
    out.parentFile.mkdirs()
    out.bytes = f.bytes
}
def defined = [] as Set                    // "type/name" of every resource that some res defines
([appRes] + resDirs).each { res ->
    res.eachDir { typeDir ->
        def type = typeDir.name.split('-')[0]
        typeDir.eachFile { f ->
            if (type != 'values') { defined << "$type/${f.name.takeWhile { it != '.' }}"; return }
            def xml = new XmlSlurper().parse(f)
            xml.children().each { e ->
                def t = e.name() == 'item' ? e.@type.text() : e.name()
                t = [('string-array'): 'array', ('integer-array'): 'array', ('eat-comment'): null][t] ?: t
                if (t == 'declare-styleable') e.children().each { a -> defined << "attr/${a.@name}" }
                else if (t) defined << "$t/${e.@name}"
            }
        }
    }
}
def ids = new File(appRes, 'values/ids_pinned.xml')
ids.parentFile.mkdirs()
ids.text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    committed['id'].keySet().collect { "  <item type=\"id\" name=\"$it\"/>" }.join('\n') + '\n</resources>\n'
committed['id'].keySet().each { defined << "id/$it" }
def pins = []
defined.sort().each { tn ->
    def (type, name) = tn.split('/', 2)
    def id = committed[type][name.replace('.', '_').replace('-', '_')]
    if (id) pins << "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
}
new File(appRes, 'values/public.xml').text =
    '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + pins.join('\n') + '\n</resources>\n'
log.info("link-resources: ${pins.size()} ids pinned, ${resDirs.size()} library res dirs")

// 4. aapt
def gen = new File(aaptDir, 'gen'); gen.mkdirs()
def apk = new File(aaptDir, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk.path, '-J', gen.path,
           '--extra-packages', packages.unique().join(':'), '-S', appRes.path] +
          resDirs.collectMany { ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer(); proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) fail("aapt failed:\n$err")
def appR = new File(gen, 'eu/fenrilio/myplayer/R.java')         // the committed R.java is the app's R:
def type = null                                                  // check that aapt kept each pinned id
appR.eachLine { line ->
    def c = line =~ /static final class (\w+)/
    if (c.find()) type = c.group(1)
    def m = line =~ /public static final int (\w+)=(0x[0-9a-f]{8});/
    if (m.find() && committed[type][m.group(1)] && committed[type][m.group(1)] != m.group(2))
        fail("aapt moved $type/${m.group(1)} to ${m.group(2)} (R.java: ${committed[type][m.group(1)]})")
}
appR.delete()
new File(gen, 'androidx/recyclerview/R.java').delete()
project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot(new File(base, 'stubs/java').path)

// 5. Robolectric finds the linked resources and the manifest here
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${manifest.path}\n" +
    "android_custom_package=eu.fenrilio.myplayer\n"

def fail(String msg) { throw new org.apache.maven.plugin.MojoExecutionException(msg) }
