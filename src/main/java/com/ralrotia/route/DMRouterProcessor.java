/*
 * Runs at compile time over classes marked @DMRouteUri and writes a class DMRouterInit in
 * com.ralrotia.route with one static loadDMRouter(Map<String, DMRouterMeta>) method. For each
 * annotated class, the generated code fills a DMRouterMeta with the class name, the flags and the
 * interceptor class name (unless it is the DEFAULT marker), then puts it under the annotation's
 * host. DMRouter finds this class and method through the name constants declared here and calls
 * the method by reflection.
 */
package com.ralrotia.route;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes({
        "com.ralrotia.route.DMRouteUri"
})
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class DMRouterProcessor extends AbstractProcessor {
    // The generated file uses these names, and DMRouter uses the same constants to look the class
    // and method up by reflection, so they must stay in step.
    public static final String DMROUTER_PACKAGE_NAME = "com.ralrotia.route";
    public static final String DMROUTER_INIT_CLASS_NAME = "DMRouterInit";
    public static final String DMROUTER_INIT_FULL_CLASS_NAME = DMROUTER_PACKAGE_NAME + "." + DMROUTER_INIT_CLASS_NAME;
    public static final String METHOD_LOAD_DMROUTER = "loadDMRouter";

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // An empty set means no supported annotation appears in this round, so nothing is
        // generated.
        if (annotations == null || annotations.size() == 0) {
            return false;
        }
        Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(DMRouteUri.class);
        if (elements != null && elements.size() != 0) {
            parseDMRouterURI(elements);
            return true;
        }
        return false;
    }

    private void parseDMRouterURI(Set<? extends Element> elements) {
        Filer filer = processingEnv.getFiler();
        ParameterizedTypeName TABLE = ParameterizedTypeName.get(ClassName.get(Map.class), ClassName.get(String.class), ClassName.get(DMRouterMeta.class));
        ParameterSpec mapsPara = ParameterSpec.builder(TABLE, "maps").build();
        MethodSpec.Builder method = MethodSpec.methodBuilder(METHOD_LOAD_DMROUTER)
                .addModifiers(Modifier.PUBLIC)
                .addModifiers(Modifier.STATIC)
                .addParameter(mapsPara);
        // One local variable is reused for every route, but each route assigns a fresh object to
        // it before put, so map entries never share an instance.
        method.addStatement("$T $L", DMRouterMeta.class, "meta");
        for (Element ele : elements) {
            DMRouteUri dRouteUri = ele.getAnnotation(DMRouteUri.class);
            method.addStatement("meta = new $T()", DMRouterMeta.class);
            // Writes the element's string form as the class name that DMRouter later passes to
            // ComponentName.
            method.addStatement("meta.targetClassName = $S", ele);

            // read the interceptor class name through the annotation mirrors
            String parameterizedType = null;
            // Calling interceptor() on the annotation during processing would throw
            // MirroredTypeException for the Class value, so the value is read from the mirrors
            // instead.
            List<? extends AnnotationMirror> annotationMirrors = ele.getAnnotationMirrors();
            for(AnnotationMirror annotationMirror : annotationMirrors){
                // getElementValues holds only members written explicitly. When interceptor is left
                // at its default, nothing matches and parameterizedType stays null.
                Map<? extends ExecutableElement, ? extends AnnotationValue> exampleAnnodationMap = annotationMirror.getElementValues();
                Set<? extends Map.Entry<? extends ExecutableElement, ? extends AnnotationValue>> entries = exampleAnnodationMap.entrySet();
                for(Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : entries){
                    ExecutableElement key = entry.getKey();
                    AnnotationValue value = entry.getValue();

                    String keyName = key.getSimpleName().toString();
                    if (keyName.equals("interceptor")) {
                        String content = value.toString();
                        // Example: "com.example.AuthInterceptor.class" becomes
                        // "com.example.AuthInterceptor".
                        parameterizedType = content.substring(0, content.lastIndexOf('.'));  // strip the trailing ".class"
                    }
                }
            }
            // Both an omitted interceptor (null) and an explicit DEFAULT skip this assignment,
            // leaving interceptClassName null, which DMRouter treats as having no interceptor.
            if (!DMRouteUri.DEFAULT.class.getCanonicalName().equals(parameterizedType)) {
                method.addStatement("meta.interceptClassName = $S", parameterizedType);
            }

            // Flags are written as their numeric value; the default 0 adds no flags.
            method.addStatement("meta.flags = $L", dRouteUri.flags());
            // A host used twice produces two puts, so the later class in iteration order replaces
            // the earlier one in the map.
            method.addStatement("maps.put($S, meta)", dRouteUri.host()).addCode("\n");
        }
        try {
            // Writes a single file. An IOException while writing is only printed, so the build
            // continues without DMRouterInit.
            JavaFile.builder(DMROUTER_PACKAGE_NAME,
                    TypeSpec.classBuilder(DMROUTER_INIT_CLASS_NAME)
                    .addModifiers(Modifier.PUBLIC).addMethod(method.build())
                    .build()).build()
                    .writeTo(filer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
