// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.psibuilder.common

/** Where new members go in a class; the stand-in writer appends them at the end. */
class PsiMemberInsertionPlace
