// Stand-in for the host editor: only what this project calls.
package com.intellij.psi.impl.source.resolve

/**
 * Holds and resolves nothing, unlike the platform's ResolveCache.
 */
class ResolveCache {
  interface PolyVariantResolver<T>
}
