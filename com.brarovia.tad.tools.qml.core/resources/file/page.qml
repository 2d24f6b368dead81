import bb.cascades {{project.cascades.version}}

Page {
    content: Container {
    }
}
