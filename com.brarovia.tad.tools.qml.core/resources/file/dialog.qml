import bb.cascades {{project.cascades.version}}

Dialog {
    Container {
    }
}
