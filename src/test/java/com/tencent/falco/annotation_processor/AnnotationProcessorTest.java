/*
 * Compiles one generated source file with the system Java compiler in annotation-processing-only
 * mode and checks the two config files the processor writes. A temporary folder holds a throwaway
 * source tree with a service class carrying both annotations. javac runs with the processor and
 * its NAME and PATH options. FALCO_CONFIG and FALCO_INJECT_CONFIG are then read from the PATH
 * directory and matched against fixed substrings.
 */
package com.tencent.falco.annotation_processor;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class AnnotationProcessorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // FALCO-41: javac runs the processor over an annotated service and it writes the registration lines
    @Test
    public void processorWritesRegistrationConfig() throws Exception {
        File src = folder.newFolder("src");
        File out = folder.newFolder("out");
        // Not created by the test; the processor is expected to write FALCO_CONFIG and
        // FALCO_INJECT_CONFIG into this directory, whose path is passed as -APATH.
        File config = new File(folder.getRoot(), "cfg");
        File java = new File(src, "demo/DemoService.java");
        // The file path must match the package declared inside it, demo, so its parent folder is
        // made first.
        java.getParentFile().mkdirs();
        Files.write(java.toPath(), ("package demo;\n"
                + "import com.tencent.falco.processor.AutoRegisterService;\n"
                + "import com.tencent.falco.processor.FalcoInject;\n"
                + "interface Api {}\n"
                + "interface Dep {}\n"
                + "@AutoRegisterService(value = Api.class, dependsClass = Dep.class, processName = {\"main\"})\n"
                + "public class DemoService implements Api {\n"
                + "  @FalcoInject Object injected;\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // -proc:only runs processors without producing class files. The test's own classpath is
        // passed so the annotation types and the processor resolve. Null streams make javac use
        // the standard input, output and error streams.
        int rc = javac.run(null, null, null, Arrays.asList("-proc:only",
                "-processor", AnnotationProcessor.class.getName(),
                "-ANAME=live-room", "-APATH=" + config.getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-d", out.getPath(), java.getPath()).toArray(new String[0]));
        // A nonzero return code means javac or the processor reported an error.
        assertTrue(rc == 0);
        String registered = new String(Files.readAllBytes(new File(config, "FALCO_CONFIG").toPath()), StandardCharsets.UTF_8);
        assertTrue(registered, registered.startsWith("//REPLACE;"));
        // The key joins the NAME option with its hyphen dropped, live-room becoming liveroom, and
        // then AutoRegister.
        assertTrue(registered, registered.contains("\"key\": \"com.tencent.falco.liveroomAutoRegister\""));
        assertTrue(registered, registered.contains("\"interface\": \"demo.Api.class\""));
        assertTrue(registered, registered.contains("\"dependence\" :[\"demo.Dep.class\"]"));
        // processName and impl must sit together exactly as written, so any change to the
        // generated spacing breaks these substring checks.
        assertTrue(registered, registered.contains("\"processName\":[\"main\"],\"impl\":\"demo.DemoService\""));
        String injected = new String(Files.readAllBytes(new File(config, "FALCO_INJECT_CONFIG").toPath()), StandardCharsets.UTF_8);
        // The inject config names the class holding the @FalcoInject field, prefixed with
        // falcoInject.
        assertTrue(injected, injected.contains("falcoInjectdemo.DemoService"));
    }
}
