package com.fenralio.pro.server.tools.context

import groovy.transform.AnnotationCollector
import groovy.transform.Memoized

// Caches a single result of the annotated method, so its value is computed only once.
@Memoized(maxCacheSize=1, protectedCacheSize=1)
@AnnotationCollector
@interface Singleton {}
