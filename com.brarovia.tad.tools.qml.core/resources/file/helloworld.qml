import bb.cascades {{project.cascades.version}}

Page {
    content: Container {
        Label {
            text: "Hello World"
        }
    }
}
