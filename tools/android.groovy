// The Android build steps that Maven has no working plugin for here (run by gmavenplus at
// `initialize`, once the dependencies are resolved):
// 1. each AAR is unpacked under target/aars, its classes.jar and libs/*.jar merged into one jar
//    that stands for the artifact on the compile, test and run class paths;
// 2. Debian's aapt (API 29 framework-res.apk) packs src/main/res and the AARs' res into
//    target/aapt/resources.ap_, with a merged manifest that carries the AARs' activities;
// 3. each library package gets its R class with the final ids (the app keeps its own R.java);
// 4. Robolectric's test_config.properties points at that APK and manifest.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def out = new File(project.build.directory)
def aars = new File(out, 'aars')
def aapt = new File(out, 'aapt')
def rDir = new File(out, 'generated-sources/r')
def appPackage = 'eu.lanranor.premiumtv'

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { o -> z.getInputStream(e).withCloseable { o << it } }
        }
    }
}

def mergeJars = { File dir, File jar ->
    def parts = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    def seen = new HashSet<String>()
    new ZipOutputStream(jar.newOutputStream()).withCloseable { o ->
        parts.findAll { it.exists() }.each { p ->
            new ZipFile(p).withCloseable { z ->
                z.entries().each { e ->
                    if (e.directory || !seen.add(e.name)) return
                    o.putNextEntry(new ZipEntry(e.name))
                    z.getInputStream(e).withCloseable { o << it }
                    o.closeEntry()
                }
            }
        }
    }
}

// aapt 1 knows neither <id name=…/> nor android:lStar (newer than the API 29 framework).
def fixResources = { File dir ->
    def res = new File(dir, 'res')
    if (!res.exists()) return
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.getText('UTF-8')
        def fixed = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            .replaceAll(/\s+android:lStar="[^"]*"/, '')
        if (fixed != t) f.write(fixed, 'UTF-8')
    }
}

def packageOf = { File manifest -> (manifest.getText('UTF-8') =~ /package="([^"]+)"/)[0][1] }

def libraries = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def name = "${a.groupId}-${a.artifactId}-${a.version}"
    def dir = new File(aars, name)
    def jar = new File(aars, name + '.jar')
    if (!jar.exists()) {
        unzip(a.file, dir)
        fixResources(dir)
        mergeJars(dir, jar)
    }
    a.file = jar
    def handler = new DefaultArtifactHandler('jar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
    libraries << dir
}

// Merged manifest: ours, plus the libraries' activities (Robolectric resolves activities from it).
def activities = libraries.collectMany { dir ->
    def mf = new File(dir, 'AndroidManifest.xml')
    if (!mf.exists()) return []
    def pkg = packageOf(mf)
    (mf.getText('UTF-8') =~ /(?s)<activity\b[^>]*?\/>|<activity\b.*?<\/activity>/).collect { String it ->
        it.replaceAll(/\s+tools:\w+="[^"]*"/, '')
            .replaceAll(/android:name="\.([^"]+)"/) { all, n -> "android:name=\"${pkg}.${n}\"" }
            .replace('${applicationId}', appPackage)
    }
}
aapt.mkdirs()
def merged = new File(aapt, 'AndroidManifest.xml')
merged.write(new File(project.basedir, 'src/main/AndroidManifest.xml').getText('UTF-8')
    .replace('</application>', activities.join('\n') + '\n    </application>'), 'UTF-8')

def apk = new File(aapt, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', merged.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '--min-sdk-version', '21', '-J', new File(aapt, 'gen').tap { mkdirs() }.path,
           '--output-text-symbols', aapt.path, '-F', apk.path,
           '-S', new File(project.basedir, 'src/main/res').path]
libraries.each { d -> if (new File(d, 'res').exists()) cmd += ['-S', new File(d, 'res').path] }
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def log = proc.inputStream.getText('UTF-8')
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + log)

// Library R classes, from each library's R.txt with the final ids of aapt's R.txt.
def finalIds = [:]
new File(aapt, 'R.txt').eachLine { l ->
    def m = l =~ /^(\S+) (\S+) (\S+) (.+)$/
    if (m) finalIds["${m[0][2]} ${m[0][3]}"] = [m[0][1], m[0][4]]
}
def byPackage = [:].withDefault { new TreeMap<String, TreeMap<String, List>>() }
libraries.each { d ->
    def txt = new File(d, 'R.txt')
    if (!txt.exists()) return
    def types = byPackage[packageOf(new File(d, 'AndroidManifest.xml'))]
    txt.eachLine { l ->
        def m = l =~ /^(\S+) (\S+) (\S+) /
        if (!m) return
        def (type, name) = [m[0][2], m[0][3]]
        def v = finalIds["$type $name"]
        if (v == null && name.endsWith('_android_lStar')) {
            v = finalIds["$type ${name.replace('_android_lStar', '_lStar')}"]
        }
        if (v != null) types.computeIfAbsent(type) { new TreeMap() }[name] = v
    }
}
rDir.deleteDir()
byPackage.each { pkg, types ->
    def f = new File(rDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.withWriter('UTF-8') { w ->
        w << "package $pkg;\n\npublic final class R {\n"
        types.each { type, names ->
            w << "    public static final class $type {\n"
            names.each { name, v -> w << "        public static final ${v[0]} $name = ${v[1]};\n" }
            w << "    }\n"
        }
        w << "}\n"
    }
}
project.addCompileSourceRoot(rDir.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=${appPackage}\n"
