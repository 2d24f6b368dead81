/*
 * Supplies tests with model objects built from test data. Static model infos are built lazily per
 * version index and cached in a static array, one slot per entry of TEST_MODEL_XML_FILE_PATH; the
 * synchronized getters ensure concurrent callers build each slot only once.
 * FileIndexer.USE_LEGACY_MODEL_LOADER picks the builder: the legacy loader reads the XML file at
 * that index, otherwise QtModelBuilder builds the matching test version. The public hooks wrap the
 * cached model in a GlobalModelInfo or a test file indexer, with version 0 as the default.
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexer;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.GlobalModelInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.StaticModelInfoLoader;
import com.brarovia.tad.tools.qml.core.internal.qtindexer.model.QtModelBuilder;

import org.eclipse.jface.text.ITextViewer;

public class ModelTestUtil {

    private static final String TEST_MODEL_XML_FILE_PATH[] = {
        "test-data/model.xml",
        "test-data/model-v1.xml",
        "test-data/model-v2.xml",
        "test-data/model-v2-qt5.xml",
    };

    /**
     * Sized from the path list, so version indexes 0 to 3 are valid; any other index throws
     * ArrayIndexOutOfBoundsException on the first array access.
     */
    private static IStaticModelInfo staticModelInfo[] = new IStaticModelInfo[TEST_MODEL_XML_FILE_PATH.length];

    /**
     * Creates an {@link IModelInfo} from the default test static model, without any further
     * context. Intended for tests.
     */
    public static IModelInfo internalTestHookCreateModelInfoFromFile() {
        return new GlobalModelInfo(getStaticModelInfo()).createModelInfo(null, null, null);
    }

    /**
     * Returns a static {@link IFileIndexer} backed by the default test static model. Intended
     * for tests.
     */
    public static IFileIndexer internalTestHookGetStaticIndexer() {
        return FileIndexer.internalTestHookGetTestStaticIndexer(getStaticModelInfo());
    }

    /**
     * version indexes both the cache and the path list, e.g. 3 selects the Qt5 model.
     */
    public static IFileIndexer internalTestHookGetStaticIndexer(int version) {
        return FileIndexer.internalTestHookGetTestStaticIndexer(getStaticModelInfo(version));
    }
    
    public static IQMLModelContext getContext(ITextViewer textViewer) {
        return QMLEditor.getContextFor(textViewer);
    }

    private static synchronized IStaticModelInfo getStaticModelInfo() {
        return getStaticModelInfo(0);
    }
    
    // Lazily loads and caches the test model for the given version.
    private static synchronized IStaticModelInfo getStaticModelInfo(int version) {
        if (staticModelInfo[version] == null) {
            if (FileIndexer.USE_LEGACY_MODEL_LOADER) {                
                staticModelInfo[version] = StaticModelInfoLoader.createModelInfoFromFile(TEST_MODEL_XML_FILE_PATH[version]);
            } else {
                QtModelBuilder.TestModelVersion ver;
                // The mapping follows the order of the XML list: 0 is Cascades 1.0, 1 is 1.1, 2 is
                // 1.2 and 3 is 2.0.
                switch (version) {
                    case 0:
                        ver = QtModelBuilder.TestModelVersion.CASCADES_1_0;
                        break;
                    case 1:
                        ver = QtModelBuilder.TestModelVersion.CASCADES_1_1;
                        break;
                    case 2:
                        ver = QtModelBuilder.TestModelVersion.CASCADES_1_2;
                        break;
                    case 3:
                        ver = QtModelBuilder.TestModelVersion.CASCADES_2_0;
                        break;
                    default:
                        ver = QtModelBuilder.TestModelVersion.CASCADES_1_0;
                }
                staticModelInfo[version] = QtModelBuilder.getTestModelInfo(ver, null);
            }
        }
        return staticModelInfo[version];
    }

    /**
     * Returns the XML path for the index even when the non-legacy builder produced the cached
     * model.
     */
    public static String getStaticModelInfoPath(int version) {
        return TEST_MODEL_XML_FILE_PATH[version];
    }
}
