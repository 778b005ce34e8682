/*
 * Gathers annotation data at compile time into two plain-text registry files in the directory
 * named by the PATH option. init builds both file paths from PATH and NAME and seeds any missing
 * file with a single marker line. process then sends classes marked for service registration to
 * parseRoutes and fields marked for injection to parseFalcoInject. Each builds one brace-wrapped
 * entry string per item and passes it to appendRegisterString. That method blanks any older line
 * with the same key and then puts the new entry right after the marker. The files persist between
 * rounds and builds, and an unchanged entry leaves its file untouched.
 */
package com.tencent.falco.annotation_processor;

import com.squareup.javapoet.ClassName;
import com.tencent.falco.processor.AutoRegisterService;
import com.tencent.falco.processor.FalcoInject;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.MirroredTypesException;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;

/**
 * AnnotationProcessor
 * 处理器参数:
 * 参数 - PATH (生成的配置文件的输出路径)
 * 参数 - NAME (module 名字)
 */
@SupportedAnnotationTypes({"com.tencent.falco.processor.AutoRegisterService", "com.tencent.falco.processor.FalcoInject"})
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class AnnotationProcessor extends AbstractProcessor {


  private String APPRUNTIME_PATH = "com.tencent.falco.framework";
  ClassName appRuntime;

  // Name of the service registry file created inside the PATH directory.
  private String GEN_CONFIG_PATH = "FALCO_CONFIG";


  @Override
  public synchronized void init(ProcessingEnvironment processingEnv) {
    super.init(processingEnv);

    filer = processingEnv.getFiler();
    messagerUtils = processingEnv.getMessager();
    Map<String, String> options = processingEnv.getOptions();
    // Without processor options, neither output path is set and no files are created.
    if (!isEmpty(options)) {
      // The separator follows the host OS: backslash on Windows, slash elsewhere; e.g. PATH
      // "build/gen" on Linux gives "build/gen/FALCO_CONFIG".
      String fileName = "\\";
      if (!checkIsWindowsOS()) {
        fileName = "/";
      }

      projectName = options.get("NAME");
      // Hyphens are dropped before the name goes into entry keys, so NAME "my-module" yields keys
      // starting "com.tencent.falco.mymodule".
      projectName = projectName.replace("-", "");

      this.outputPath = options.get("PATH") + fileName + GEN_CONFIG_PATH;
      this.falcoInjectOutputPath = options.get("PATH") + fileName + FALCON_INJECT_GEN_CONFIG_PATH;

      // The directory must exist before makeFile can create the two files inside it.
      File toFile = new File(options.get("PATH"));
      if (!toFile.exists()) {
        toFile.mkdirs();
      }
      makeFile(outputPath);
      makeFile(falcoInjectOutputPath);
    }

    // Used when files are rewritten, so each copied line ends with the platform line terminator.
    lineSeparator = System.getProperty("line.separator");

    appRuntime = ClassName.get(APPRUNTIME_PATH, "Falco");

  }

  private static boolean isEmpty(Map<?, ?> map) {
    return map == null || map.isEmpty();
  }


  @Override
  public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnvironment) {
    // An empty set means none of the supported annotations are in this round, and false leaves
    // them unclaimed; true claims both annotation types.
    if (annotations.size() > 0) {

      Set<? extends Element> routeAnnotations = roundEnvironment.getElementsAnnotatedWith(AutoRegisterService.class);
      if (routeAnnotations.size() > 0) {
        this.parseRoutes(routeAnnotations);
      }

      Set<? extends Element> falcoInjectRoutes = roundEnvironment.getElementsAnnotatedWith(FalcoInject.class);
      // Issued as a warning, so the count shows in build output for every round that has supported
      // annotations.
      messagerUtils.printMessage(Diagnostic.Kind.WARNING, " falcoInject size=" + falcoInjectRoutes.size());
      if (falcoInjectRoutes.size() > 0) {
        this.parseFalcoInject(falcoInjectRoutes);
      }

      return true;
    }
    return false;
  }


  private Filer filer;
  private Messager messagerUtils;
  private String outputPath;
  private String falcoInjectOutputPath;
  private String projectName;
  private String lineSeparator;


  // Builds one detail string per annotated class from dependsClass, processName, lazyLoad and the
  // class name, then writes one entry per interface in value(). The first non-class element
  // reports an error and the remaining elements are skipped.
  private void parseRoutes(Set<? extends Element> routeElements) {
    for (Element element : routeElements) {
      if (element.getKind() != ElementKind.CLASS) {
        error(element, "Only classes can be annotated with @%s", AutoRegisterService.class.getSimpleName());
        return;
      }

      AutoRegisterService autoRegisterService = element.getAnnotation(AutoRegisterService.class);

      if (element.getKind() == ElementKind.CLASS) {

        String implClazzName = ((TypeElement) element).getQualifiedName().toString();
        String multiJson = "";
        try {
          // 在编译期访问 Class 值会抛出 MirroredTypesException, 从中取得类型信息
          autoRegisterService.dependsClass();
        } catch (MirroredTypesException e) {
          // Dependencies become quoted names with ".class" appended, comma-joined without
          // brackets; e.g. A and B give "A.class","B.class" each in quotes.
          List<? extends TypeMirror> typeMirrors = e.getTypeMirrors();
          StringBuilder multilistString = new StringBuilder();

          for (int i = 0; i < typeMirrors.size(); i++) {
            TypeMirror item = typeMirrors.get(i);
            String clsName = ((TypeElement) ((DeclaredType) item).asElement()).getQualifiedName().toString();
            if (i == 0) {
              multilistString.append("\"").append(clsName).append(".class").append("\"");
            } else {
              multilistString.append(",").append("\"").append(clsName).append(".class").append("\"");
            }

          }
          StringBuilder multiProcessName = new StringBuilder().append("[");
          for (int i = 0; i < autoRegisterService.processName().length; i++) {
            String processName = autoRegisterService.processName()[i];
            multiProcessName.append("\"").append(processName).append("\"");
            if ((i + 1) < autoRegisterService.processName().length) {
              multiProcessName.append(",");
            }
          }
          multiProcessName.append("]");

          String lazyLoad = ",\"lazyLoad\":" + autoRegisterService.lazyLoad();
          String processName = ",\"processName\":" + multiProcessName.toString();
          String impl = ",\"impl\":\"" + implClazzName + "\"";

          String dependence = "\"dependence\" :[" + multilistString.toString() + "]";

          // For dependency com.a.Dep, lazyLoad true, processName {"main"} and impl com.a.Impl this
          // gives: "dependence"
          // :["com.a.Dep.class"],"lazyLoad":true,"processName":["main"],"impl":"com.a.Impl". If no
          // exception is thrown, multiJson stays empty.
          multiJson = dependence + lazyLoad + processName + impl;

        }

        try {
          // value() is read the same way, through the exception's type mirrors; each listed
          // interface gets its own entry.
          autoRegisterService.value();

        } catch (MirroredTypesException e) {
          List<? extends TypeMirror> typeMirrors = e.getTypeMirrors();

          for (TypeMirror item : typeMirrors) {
            String itemInterfaceClass = ((TypeElement) ((DeclaredType) item).asElement()).getQualifiedName().toString();
            // The key text combines module and interface, so a changed impl or detail for the same
            // module and interface replaces the earlier line rather than adding another.
            String key = "\"key\": \"com.tencent.falco." + projectName + "AutoRegister\"";
            String interfaceString = ",\"interface\": \"" + itemInterfaceClass + ".class\"";
            appendRegisterString(this.outputPath, key + interfaceString, multiJson);

          }

        }

      }

    }

  }

  // Records each class that declares at least one annotated field, once per class within this
  // call, since the dedup list is local. A non-field element reports an error and stops the loop.
  private void parseFalcoInject(Set<? extends Element> falcoInjectElements) {
    List<String> falcoInjectList = new ArrayList<>();
    for (Element element : falcoInjectElements) {
      if (element.getKind() != ElementKind.FIELD) {
        error(element, "Only FIELD can be annotated with @%s", FalcoInject.class.getSimpleName());
        return;
      }

      if (element.getKind() == ElementKind.FIELD) {

        String targetClassName = ((TypeElement)(element.getEnclosingElement())).getQualifiedName().toString();

        if (falcoInjectList.contains(targetClassName)){
          continue;
        }
        falcoInjectList.add(targetClassName);

        System.out.println("\n ================= falco class :\n" + targetClassName);

        // E.g. module "mymodule" and class com.a.Page give the entry {"key":
        // "com.tencent.falco.mymodulefalcoInjectcom.a.Page",name: "com.a.Page"}.
        String key = "\"key\": \"com.tencent.falco." + projectName + "falcoInject" + targetClassName + "\"";

        String name = "name: \"" + targetClassName + "\"";
        appendRegisterString(this.falcoInjectOutputPath, key, name);


      }

    }

  }



  // Marker written into every new file; each insertion keeps it in place and puts the new entry on
  // the next line, so the newest entry always sits directly below it.
  private String REPLACE_MARK_SEMI = "//REPLACE;";
  private String FALCON_INJECT_GEN_CONFIG_PATH = "FALCO_INJECT_CONFIG";

  // Joins key and detail as "{key,detail}". If that exact entry already exists the file is left as
  // is; otherwise lines with the same key are blanked and the entry is inserted after the marker.
  // IO failures are printed and swallowed.
  private void appendRegisterString(String outputPath, String keyStr, String newPathsStr) {
    try {

      String defaultKeys = "{" + keyStr + "," + newPathsStr + "}";

      boolean isReplaced = modifyContainService(outputPath, keyStr, defaultKeys);
      if (isReplaced) {
        return;
      }

      // The "\n" is a raw newline inside the replaced line, separate from lineSeparator. The
      // marker is kept at the front so later calls can insert again.
      String desStr = REPLACE_MARK_SEMI + " \n      "+ defaultKeys;

      BufferedReader br = new BufferedReader(new FileReader(outputPath));
      CharArrayWriter ww = new CharArrayWriter();
      String line;
      int count = 1;

      try {
        // The whole file is copied into memory, with the entry inserted wherever the marker
        // appears, before anything is written back.
        while ((line = br.readLine()) != null) {
          System.out.println("line " + (count++) + ": " + line);

          //replace mark
          line = line.replace(REPLACE_MARK_SEMI, desStr);

          ww.write(line);
          ww.append(lineSeparator);
        }
      } finally {
        br.close();
      }

      System.out.println("\n ================= out Result :\n" + ww.toString());

      // FileWriter truncates the file, so writing starts only after the reader is closed and the
      // full new content is held in ww.
      FileWriter fileWriter = new FileWriter(outputPath);
      try {
        ww.writeTo(fileWriter);
      } finally {
        fileWriter.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // Returns true only when one line contains both the key and the complete entry; the file is then
  // not rewritten. Otherwise each line containing the key becomes an empty line, the file is
  // rewritten, and false is returned, as it also is on IO failure.
  private boolean modifyContainService(String outputPath, String keyStr, String newPathsStr) {
    String line;
    try {
      CharArrayWriter ww = new CharArrayWriter();
      BufferedReader br = new BufferedReader(new FileReader(outputPath));

      try {
        while ((line = br.readLine()) != null) {
          //如果所有都包含, 则不处理了
          if (line.contains(keyStr)) {
            if (line.contains(newPathsStr)) {
              //不处理
              ww.close();
              return true;
            } else {
              //替换为空
              ww.write("");
              ww.append(lineSeparator);

            }
          } else {
            ww.write(line);
            ww.append(lineSeparator);
          }
        }
      } finally {
        br.close();
      }

      FileWriter fileWriter = new FileWriter(outputPath);
      try {
        ww.writeTo(fileWriter);
      } finally {
        fileWriter.close();
      }
      ww.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }


  // An ERROR diagnostic fails the compilation and is reported against the given element.
  private void error(Element element, String message, Object... args) {
    messagerUtils.printMessage(Diagnostic.Kind.ERROR, String.format(message, args), element);
  }

  // Only a missing file is created; an existing one keeps its entries. A new file holds just the
  // marker, with no line terminator.
  private void makeFile(String outputPath) {

    File file = new File(outputPath);
    if (file.exists()) {
      return;
    }
    try {
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }

    System.out.println("start gen File " + outputPath);


    try {
      String defaultKeys;
      defaultKeys = REPLACE_MARK_SEMI ;


      FileWriter fileWriter = new FileWriter(outputPath);
      try {
        fileWriter.write(defaultKeys);
      } finally {
        fileWriter.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }


  }

  // Case-insensitive prefix test on os.name, so any name starting "Windows" matches.
  static boolean checkIsWindowsOS() {
    if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
      return true;
    } else {
      return false;
    }
  }

}
