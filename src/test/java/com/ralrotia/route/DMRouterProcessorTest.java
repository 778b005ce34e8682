/*
 * Runs the system Java compiler in process with DMRouterProcessor over three small sources written
 * to a temporary folder, then checks the route table it generates. Only annotation processing runs
 * (-proc:only), so no classes are produced; the generated DMRouterInit.java is read from the
 * output folder as text and searched for the expected statements.
 */
package com.ralrotia.route;

import static org.junit.Assert.assertTrue;

import com.squareup.javapoet.ClassName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class DMRouterProcessorTest {
    /**
     * Fresh directories for each test, deleted afterwards by the rule.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    // LIB-04: javac with the processor writes DMRouterInit with one entry per annotated class.
    @Test
    public void generatesRouteTableFromAnnotations() throws Exception {
        File src = folder.newFolder("src");
        File out = folder.newFolder("out");
        File pkg = new File(src, "demo");
        pkg.mkdirs();
        // Chat sets host, flags and an interceptor, Bank sets only host, so its entry should have
        // interceptClassName null; Guard exists so the interceptor class reference resolves.
        Files.write(new File(pkg, "Chat.java").toPath(), ("package demo;\n"
                + "@com.ralrotia.route.DMRouteUri(host = \"chat\", flags = 268435456, interceptor = demo.Guard.class)\n"
                + "public class Chat {}\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(pkg, "Bank.java").toPath(), ("package demo;\n"
                + "@com.ralrotia.route.DMRouteUri(host = \"my_bank\")\n"
                + "public class Bank {}\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(pkg, "Guard.java").toPath(), "package demo;\npublic class Guard {}\n".getBytes(StandardCharsets.UTF_8));

        // The classpath holds the jar or folder containing DMRouteUri and the one containing
        // JavaPoet's ClassName, so javac can see both the annotation and JavaPoet.
        String classpath = location(DMRouteUri.class) + File.pathSeparator + location(ClassName.class);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // -s sends generated sources to out; call() returns true only if processing ends
            // without errors.
            JavaCompiler.CompilationTask task = javac.getTask(null, files, null,
                    Arrays.asList("-classpath", classpath, "-d", out.getPath(), "-s", out.getPath(), "-proc:only"),
                    null, files.getJavaFileObjects(new File(pkg, "Chat.java"), new File(pkg, "Bank.java"), new File(pkg, "Guard.java")));
            task.setProcessors(Collections.singletonList(new DMRouterProcessor()));
            assertTrue(task.call());
        }
        String generated = new String(Files.readAllBytes(new File(out, "com/ralrotia/route/DMRouterInit.java").toPath()), StandardCharsets.UTF_8);
        // Each annotated class becomes a meta filled with target, interceptor and flags, then put
        // in maps under its host.
        assertTrue(generated.contains("public static void loadDMRouter(Map<String, DMRouterMeta> maps)"));
        assertTrue(generated.contains("meta.targetClassName = \"demo.Chat\";"));
        assertTrue(generated.contains("meta.interceptClassName = \"demo.Guard\";"));
        assertTrue(generated.contains("meta.flags = 268435456;"));
        assertTrue(generated.contains("maps.put(\"chat\", meta);"));
        assertTrue(generated.contains("meta.interceptClassName = null;"));
        assertTrue(generated.contains("maps.put(\"my_bank\", meta);"));
    }

    /**
     * Converts the code source URL through toURI to a file path, so escaped characters such as
     * spaces are decoded.
     */
    private static String location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
