/*
 * Supplies the handlers that JavaScript-family code analysis uses, such as type evaluators,
 * reference resolvers, resolve and completion processors, indexers, control-flow builders and type
 * guards, so that each language dialect can swap in its own behaviour. The static lookups pick a
 * factory for an element or language from a language extension point and fall back to one shared
 * default instance whose methods return the plain JavaScript or TypeScript implementations. A
 * dialect registers a subclass and overrides only the methods it needs, and callers always go
 * through forElement or forLanguage first. The static findExpectedType helpers show this path:
 * they find the factory for the element, ask it for an expected-type evaluator and run that
 * evaluator inside the element's type evaluation location. Instances hold no fields, so the shared
 * default instance can serve every caller.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.ecmascript6.TypeScriptTypeEvaluator;
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider;
import com.intellij.lang.javascript.findUsages.JSDefaultReadWriteAccessDetector;
import com.intellij.lang.javascript.findUsages.JSDialectSpecificReadWriteAccessDetector;
import com.intellij.lang.javascript.index.JSCustomIndexer;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.index.JSIndexContentBuilder;
import com.intellij.lang.javascript.psi.ExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.JSControlFlowScope;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExportScopeProvider;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowBuilder;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorEx;
import com.intellij.lang.javascript.psi.resolve.JSSinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeGuardEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.JavaScriptTypeHelper;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.types.guard.JavaScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.util.JSPsiHelper;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedScopeHandler;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.xml.XmlElement;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDialectSpecificHandlersFactory {
  /**
   * Extension point keyed by language, and forLanguage queries it; a dialect with no registered
   * factory gets the default instance instead.
   */
  public static final LanguageExtension<JSDialectSpecificHandlersFactory> EP_NAME =
    new LanguageExtension<>("JavaScript.dialectSpecificHandlersFactory");
  /**
   * Fallback returned whenever no dialect is known or none is registered for it, so the lookups
   * never return null.
   */
  private static final JSDialectSpecificHandlersFactory DEFAULT_INSTANCE = new JSDialectSpecificHandlersFactory();

  @NotNull
  public static JSDialectSpecificHandlersFactory forElement(@Nullable PsiElement element) {
    // A leaf token that is also an XML element is replaced by its parent before dialect detection,
    // so the language is taken from the enclosing element rather than from the token.
    if (element instanceof LeafPsiElement && element instanceof XmlElement) {
      element = element.getParent();
    }
    // A null element gives a null dialect, which forLanguage maps to the default instance.
    final Language dialect = element != null ? DialectDetector.languageOfElement(element) : null;
    return forLanguage(dialect);
  }

  @NotNull
  public static JSDialectSpecificHandlersFactory forLanguage(@Nullable final Language dialect) {
    // Both a null dialect and a language without a registration lead to the default instance.
    final JSDialectSpecificHandlersFactory dialectSpecificFactory =
      dialect != null ? EP_NAME.forLanguage(dialect) : null;
    return dialectSpecificFactory != null ? dialectSpecificFactory : DEFAULT_INSTANCE;
  }

  @NotNull
  public JSTypeEvaluator newTypeEvaluator(@NotNull final JSEvaluateContext context) {
    // Even the base factory returns the TypeScript evaluator, so dialects without an override use
    // it as well.
    return new TypeScriptTypeEvaluator(context);
  }

  /**
   * Protected and reached through the static findExpectedType helpers, which call it on the
   * factory chosen for the element, so a dialect's override takes effect there.
   */
  @NotNull
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull final PsiElement parent,
                                                           @NotNull JSExpectedTypeKind expectedTypeKind) {
    return new ExpectedTypeEvaluator(parent, expectedTypeKind);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull final JSExpression parent) {
    // Shorthand that asks for the EXPECTED kind.
    return findExpectedType(parent, JSExpectedTypeKind.EXPECTED);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull final JSExpression parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // The factory is picked from the dialect of parent, so an overriding dialect can supply its
    // own expected-type evaluator. The evaluation runs inside the type evaluation location of
    // parent.
    return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(parent, () -> forElement(parent).newExpectedTypeEvaluator(parent, expectedTypeKind).findExpectedType());
  }

  @Nullable
  public static JSType findExpectedType(@NotNull final JSProperty parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // Same flow as the expression overload, but for an object-literal property.
    return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(parent, () -> forElement(parent).newExpectedTypeEvaluator(parent, expectedTypeKind).findExpectedType());
  }

  /**
   * The default is true only for plain JavaScript and ActionScript elements; any other dialect
   * gets false unless its factory overrides this.
   */
  public boolean shouldForceBuiltInTypeEngine(@NotNull final PsiElement element) {
    return DialectDetector.isJavaScript(element) || DialectDetector.isActionScript(element);
  }

  @NotNull
  public JSFileCachedDataEvaluator newFileCachedDataEvaluator(@NotNull final JSFileCachedData outCachedData) {
    return new JSFileCachedDataEvaluator(outCachedData);
  }

  @NotNull
  public ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> createReferenceExpressionResolver(@NotNull final JSReferenceExpressionImpl referenceExpression,
                                                                                                       final boolean ignorePerformanceLimits) {
    return new JSReferenceExpressionResolver(referenceExpression, ignorePerformanceLimits);
  }

  @Nullable
  public JSLookupPriority getSpecificCompletionVariantPriority(@NotNull final PsiElement element) {
    // Null means the dialect adds no priority of its own to a completion variant.
    return null;
  }

  @NotNull
  public JSClassResolver getClassResolver() {
    return JSClassResolver.getInstance();
  }

  @NotNull
  public JSImportHandler getImportHandler() {
    return JSImportHandler.getInstance();
  }

  @NotNull
  public JSTypeHelper getTypeHelper() {
    return JavaScriptTypeHelper.getInstance();
  }

  @NotNull
  public JSCustomIndexer createCustomIndexer(@NotNull PsiFile file, @NotNull JSIndexContentBuilder indexBuilder) {
    return new JSCustomIndexer(file, indexBuilder);
  }

  @NotNull
  public AccessibilityProcessingHandler createAccessibilityProcessingHandler(@Nullable PsiElement place) {
    return new AccessibilityProcessingHandler(place);
  }

  @NotNull
  public JSPsiHelper getPsiHelper() {
    return JSPsiHelper.INSTANCE;
  }

  @Deprecated(forRemoval = true)
  @NotNull
  public QualifiedItemProcessor<? extends ResultSink> createCompletionItemProcessor(@NotNull ResultSink sink, @NotNull PsiFile file) {
    // Kept only as an alias: the file is passed as the place, so the result matches what
    // createQualifiedItemProcessor gives for that file.
    return createQualifiedItemProcessor(sink, file);
  }

  @NotNull
  public JSResolveProcessorEx createJSResolveProcessorEx(@Nullable String name, @Nullable PsiElement place,
                                                         @NotNull BiFunction<? super @NotNull PsiElement, ? super @NotNull ResolveState, Boolean> executeHandler) {
    // The anonymous processor keeps the name and place filtering of ResolveProcessor and forwards
    // every execute call to the handler, whose Boolean result is unboxed, so the handler must not
    // return null.
    return new ResolveProcessor(name, place) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        return executeHandler.apply(element, state);
      }
    };
  }

  @NotNull
  public JSSinkResolveProcessor createSinkResolveProcessor(@NotNull ResultSink resultSink) {
    // A new processor per call, wrapping the given sink.
    return new SinkResolveProcessor<>(resultSink);
  }

  /**
   * Generic in the sink type, so callers get back a processor typed to their own sink.
   */
  public <T extends ResultSink> QualifiedItemProcessor<T>  createQualifiedItemProcessor(@NotNull T sink, @NotNull PsiElement place) {
    return new JavaScriptQualifiedItemProcessor<>(sink, place);
  }

  @NotNull
  public JSQualifiedItemProcessor createJSQualifiedItemProcessor(@NotNull ResultSink sink, @NotNull PsiElement place) {
    // Delegates with the sink typed as ResultSink, so a dialect that overrides
    // createQualifiedItemProcessor also changes what this method returns.
    return createQualifiedItemProcessor(sink, place);
  }

  @NotNull
  public ControlFlow getControlFlow(@NotNull JSControlFlowScope scope) {
    // Builds a fresh control flow for the scope on every call; this method keeps no cache.
    return new JSControlFlowBuilder().buildControlFlow(scope);
  }

  @NotNull
  public JSDialectSpecificReadWriteAccessDetector getReadWriteAccessDetector() {
    return JSDefaultReadWriteAccessDetector.INSTANCE;
  }

  @NotNull
  public JSTypeGuardEvaluator getTypeGuardEvaluator() {
    return JSTypeGuardEvaluator.DEFAULT;
  }

  @NotNull
  public TypeScriptTypeGuard createTypeGuard(@NotNull PsiElement element) {
    // Only TypeScript elements get the TypeScript guard; every other element gets the JavaScript
    // guard, which the return type shows is a subtype of TypeScriptTypeGuard.
    return DialectDetector.isTypeScript(element) ? new TypeScriptTypeGuard(element) : new JavaScriptTypeGuard(element);
  }

  @NotNull
  public JSGenericTypesEvaluator getGenericTypeEvaluator() {
    return TypeScriptGenericTypesEvaluator.getInstance();
  }

  @Nullable
  public JSElement getExportScope(@NotNull PsiElement element) {
    // An element that provides its own export scope answers for itself.
    if (element instanceof JSExportScopeProvider) return ((JSExportScopeProvider)element).getContextExportScope();
    // Files and embedded blocks have no outer export scope and yield null; any other element takes
    // the non-strict export scope of its context, which need not be its parent.
    return (element instanceof PsiFile || ES6PsiUtil.isEmbeddedBlock(element)) ? null :
           ES6PsiUtil.getNonStrictExportScope(element.getContext());
  }

  @Nullable
  public PsiElement adjustStatementAnchor(@Nullable JSSourceElement currentAnchor, @NotNull PsiElement referenceExpression) {
    // The default keeps the anchor it is given; a dialect may move it based on the reference
    // expression.
    return currentAnchor;
  }

  @Nullable
  public PsiElement adjustFunctionAnchor(@Nullable PsiElement currentAnchor,
                                         @NotNull PsiElement scope,
                                         @NotNull PsiElement originalAnchor) {
    // The default returns the current anchor unchanged and ignores the scope and the original
    // anchor.
    return currentAnchor;
  }

  public boolean strictNullChecks(@NotNull PsiElement context) {
    // Non-TypeScript code never counts as having strict null checks.
    if (!DialectDetector.isTypeScript(context)) return false;
    // The config is looked up for the containing file, so every element of one file gets the same
    // answer.
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(context.getContainingFile());
    // With no config found, the answer is false; otherwise the config's own flag decides, for
    // example true when the file's config turns on strict null checks.
    return config != null && config.strictNullChecks();
  }

  @SuppressWarnings("unused")
  public JSStubBasedScopeHandler getStubBasedScopeHandler() {
    return JSStubBasedScopeHandler.INSTANCE;
  }

  @Nullable
  public PsiElement resolveLimited(@NotNull PsiPolyVariantReference reference, @NotNull String referenceName) {
    // Resolves by name only within what stub-based local resolution reaches, and returns null when
    // that finds nothing.
    return JSStubBasedPsiTreeUtil.resolveReferenceLocally(reference, referenceName);
  }

  @SuppressWarnings("unused")
  public boolean isAccessible(@NotNull PsiElement subject,
                              @NotNull JSAttributeList.AccessType accessType,
                              @Nullable JSClass subjectClass,
                              @NotNull PsiElement from,
                              @NotNull JSVisibilityUtil.Options options) {
    // Checks access given as an access type such as private or protected; subjectClass may be
    // null.
    return JSVisibilityUtil.isAccessibleImpl(subject, accessType, subjectClass, from, options);
  }

  @SuppressWarnings("unused")
  public boolean isAccessible(@NotNull PsiElement subject,
                              @NotNull String namespace,
                              @Nullable JSClass subjectClass,
                              @NotNull PsiElement from,
                              @NotNull JSVisibilityUtil.Options options) {
    // Same check, but with access given as a namespace name instead of an access type.
    return JSVisibilityUtil.isAccessibleImpl(subject, namespace, subjectClass, from, options);
  }
}
